/*
 * A Swing text formatter that reads hexadecimal text into a Double and writes Double or Integer
 * values back as text from StringParseUtils.formatAsHex with maxLength.
 */
package com.tallarix.common.connection.util;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

public class HexNumberFormatter extends DefaultFormatter {
    private static final long serialVersionUID = -6243099434321260987L;
    private int maxLength = 8;

    public HexNumberFormatter(int maxLength) {
        super();
        this.maxLength = maxLength;
    }

    public Object stringToValue(String string) throws ParseException {
        if (string == null) {
            return(null);
        }
        try {
            if (string.toLowerCase().startsWith("0x")) {
                return((double) StringParseUtils.parseInt(string));
            }
            // Non-prefixed text is decoded as a long and cut to its low 32 bits, so a decoded
            // 0xFFFFFFFF becomes -1, returned as -1.0.
            return((double) Long.decode("0x" + StringParseUtils.removeLeadingWhiteAndZeros(string)).intValue());
        } catch (NumberFormatException exc) {
            throw new ParseException(string, 0);
        }
    }

    public String valueToString(Object value) throws ParseException {
        // No value yet gives empty text.
        if (value == null) {
            return("");
        }
        if (value instanceof Double) {
            value = ((Double) value).intValue();
        }
        // Any value other than null, Double or Integer fails this cast.
        int asInt = ((Integer) value).intValue();
        return(StringParseUtils.formatAsHex(asInt, maxLength));
    }
}
