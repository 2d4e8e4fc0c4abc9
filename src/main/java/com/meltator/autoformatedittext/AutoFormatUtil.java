package com.meltator.autoformatedittext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formatting for {@link AutoFormatEditText}: groups with "," whatever the default locale.
 */
public final class AutoFormatUtil {

    private AutoFormatUtil() {
    }

    /** Keeps only the digits of value. */
    public static String extractDigits(String value) {
        // Signs and the decimal point go too: "-1,234.5" gives "12345".
        return value.replaceAll("[^0-9]", "");
    }

    /** Groups the digits of an integer, e.g. "1234567" gives "1,234,567". */
    public static String formatToStringWithoutDecimal(String value) {
        // value must be digits only; "" or a comma makes BigInteger throw NumberFormatException.
        return grouping().format(new BigInteger(value));
    }

    /** Groups the integer part of a number and keeps its decimals, e.g. "1234.5" gives "1,234.5". */
    public static String formatWithDecimal(String value) {
        BigDecimal number = new BigDecimal(value);
        DecimalFormat format = grouping();
        // The scale keeps typed trailing zeros, so "12.50" stays "12.50". A negative scale, as in
        // "1E+3", counts as 0.
        format.setMinimumFractionDigits(Math.max(number.scale(), 0));
        return format.format(number);
    }

    /**
     * Counts c in value, e.g. ',' in "1,234,567" gives 2.
     */
    public static int getCharOccurance(String value, char c) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    private static DecimalFormat grouping() {
        // Locale.US fixes "," for grouping and "." for decimals. A new instance is built on each
        // call because formatWithDecimal changes it and DecimalFormat is not thread-safe.
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
    }
}
