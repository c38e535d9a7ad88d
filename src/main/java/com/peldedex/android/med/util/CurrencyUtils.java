package com.peldedex.android.med.util;

import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats amounts of money for display.
 */
public class CurrencyUtils {

    /**
     * The amount with its currency before it, thousands grouped and two decimals, e.g.
     * "KES 1,250.50". An empty currency gives the number alone.
     */
    public static String convertToText(double amount, String currency) {
        return convertToText(amount, currency, true, true, true);
    }

    /**
     * The amount in whole units, e.g. "KES 1,251" with both flags set.
     */
    public static String convertToText(double amount, String currency, boolean withCurrency,
                                       boolean grouping) {
        return convertToText(amount, currency, withCurrency, grouping, false);
    }

    /**
     * @param withCurrency puts the currency before the number
     * @param grouping     separates the thousands with commas
     * @param decimals     shows two decimals instead of whole units
     */
    public static String convertToText(double amount, String currency, boolean withCurrency,
                                       boolean grouping, boolean decimals) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
        format.setGroupingUsed(grouping);
        format.setMinimumFractionDigits(decimals ? 2 : 0);
        format.setMaximumFractionDigits(decimals ? 2 : 0);
        String number = format.format(amount);
        if (!withCurrency || currency == null || TextUtils.isEmpty(currency.trim())) {
            return number;
        }
        return currency.trim() + " " + number;
    }
}
