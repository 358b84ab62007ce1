package com.pridalia.api.transaction.constants;

/**
 * Contiene a los adquirentes disponibles.
 */
public enum Acquirers {
    /**
     * El id para el primer adquirente.
     */
    PRIDALIA(8),
    /**
     * El id para el segundo adquirente.
     */
    ANDA(17),
    /**
     * El id para el tercer adquirente.
     */
    CABAL(3),
    /**
     * El id para el cuarto adquirente.
     */
    CREDITEL(25),
    /**
     * El id para el quinto adquirente.
     */
    CREDITOS_DIRECTOS(8),
    /**
     * El id para el sexto adquirente.
     */
    EDENRED(19),
    /**
     * El id para el septimo adquirente.
     */
    MIDES(16),
    /**
     * El id para el octavo adquirente.
     */
    PASS_CARD(18),
    /**
     * El id para el noveno adquirente.
     */
    CLUB_DEL_ESTE(50),
    /**
     * Todos los adquirentes.
     */
    ALL(-1);


    private final int id;

    /**
     *
     * @param id El id de cada adquirente.
     */
    Acquirers(int id) {
        this.id = id;
    }

    /**
     * Obtiene el id.
     *
     * @return El id.
     */
    public final int getId() {
        return id;
    }

}
