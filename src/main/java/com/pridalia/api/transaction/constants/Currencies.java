package com.pridalia.api.transaction.constants;

/**
 * Contiene a las monedas.
 */
public enum Currencies {
    /**
     * El codigo de la moneda local.
     */
    UY(858),
    /**
     * El codigo de la moneda dolar.
     */
    USD(840);

    private final int code;

    /**
     *
     * @param code El ISO 4217.
     */
    Currencies(int code) {
        this.code = code;
    }

    /**
     * Obtiene el codigo de la moneda.
     *
     * @return El codigo.
     */
    public final int getCode() {
        return code;
    }
}
