/*
 * Converts BigDecimal amounts to JSON strings of integer minor units and back, as a Gson type
 * adapter. write() shifts the decimal point out and pads to at least three digits. read() passes
 * the text through MinorUnits.toDecimalText before parsing.
 */
package com.pridalia.api.transaction.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Convierte el objeto {BigDecimal} a String y biceversa.
 */
public final class BigDecimalAdapter extends TypeAdapter<BigDecimal> {
    @Override
    public void write(JsonWriter out, BigDecimal value) throws IOException {
        if (out != null) {
            // A null amount is written as JSON null, not as text.
            out.value(value != null ? extractDecimalString(value) : null);
        }
    }

    @Override
    public BigDecimal read(JsonReader reader) throws IOException {
        BigDecimal bigDecimal = null;
        if (reader != null) {
            String value = reader.nextString();
            if (!"null".equals(value)) {
                // Both the literal "null" and an empty string read back as null instead of
                // reaching the BigDecimal constructor.
                if (value.length() > 0) {
                    bigDecimal = new BigDecimal(MinorUnits.toDecimalText(value, ""));
                }
            }
        }
        return bigDecimal;
    }

    private String extractDecimalString(BigDecimal value) {
        // Moving the point right by the scale drops it entirely. For example, 12.50 (scale 2)
        // becomes 1250, and 0.05 becomes 5.
        BigDecimal amount = value.movePointRight(value.scale());
        String stringAmount = amount != null ? amount.toPlainString() : null;
        // Short results are left-padded with '0' to three characters. For example, 5 becomes
        // "005", while 1250 stays as it is.
        return stringAmount != null ? totalLengthAddedStringNumbers(stringAmount, '0', 3) : null;
    }

    private String totalLengthAddedStringNumbers(String text, char ch, int totalLength) {
        CharSequence total;
        // Text already at or over the target length is returned unchanged, never truncated.
        if (totalLength <= text.length()) {
            total = text.subSequence(0, text.length());
        } else {
            StringBuilder sb = new StringBuilder(totalLength);
            // For example, "5" with a target of 3 needs 2 pad characters. The loop appends them
            // before the text, giving "005".
            int length = totalLength - text.length();
            if (1 <= length) {
                int i = 1;
                while (true) {
                    sb.append(ch);
                    if (i == length) {
                        break;
                    }
                    i++;
                }
            }
            sb.append(text);
            total = sb;
        }
        return total.toString();
    }
}
