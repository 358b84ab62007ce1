package com.pridalia.api.transaction.data;

/**
 * Replacement for an outside string helper: turns the minor-unit digits that the pridalia
 * BigDecimalAdapter writes back into decimal text, after the given prefix ("1250" gives "12.50").
 */
public final class MinorUnits {
    private MinorUnits() {
    }

    public static String toDecimalText(String digits, String prefix) {
        StringBuilder padded = new StringBuilder(digits);
        while (padded.length() < 3) {
            padded.insert(0, '0');
        }
        return prefix + padded.insert(padded.length() - 2, '.');
    }
}
