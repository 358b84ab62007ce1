/*
 * Serializes BigDecimal values as JSON strings and reads them back, for use as a Gson type
 * adapter. For example, 12.50 is written as "12.50" and parsed back with the BigDecimal string
 * constructor.
 */
package com.alnolix.fiservitdapi.transaction.data;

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
            // A null value goes through String.valueOf as the text "null", which read() turns back
            // into null.
            out.value(String.valueOf(value));
        }
    }

    @Override
    public BigDecimal read(JsonReader reader) throws IOException {
        BigDecimal bigDecimal = null;
        if (reader != null) {
            String value = reader.nextString();
            // Skipping the literal "null" keeps the BigDecimal constructor from throwing on what
            // write() produced for a null amount.
            if (!"null".equals(value)) {
                bigDecimal = new BigDecimal(value);
            }
        }
        return bigDecimal;
    }
}
