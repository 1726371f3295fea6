package com.mellabex.driverslibrary.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CurrencyUtils {

    /**
     * Will return true if the Currency symbol is on the left side
     * @return
     */
    public static boolean shouldCurrencySymbolDisplayedOnLeftSide()
    {
        NumberFormat format = NumberFormat.getCurrencyInstance(LocaleUtils.getAppLocale());
        // if the formatted amount does not start with a digit, the currency symbol is on the left side
        return ! Character.isDigit(format.format(1234.41).charAt(0));
    }

    public static String getFormattedCurrencyWithSymbol(double pPrice, String pCurrency)
    {
        // Replace the currency codes GBP and EUR with their symbols
        if (pCurrency.equals("GBP"))    pCurrency = "£";
        if (pCurrency.equals("EUR"))    pCurrency = "€";

        if (shouldCurrencySymbolDisplayedOnLeftSide()) {
			return pCurrency + " " + formatPrice(pPrice);
        } else {
            return formatPrice(pPrice) + " " + pCurrency;
        }
    }

    private static String formatPrice(Double pPrice)
	{
		// There are always two decimals, so 2.5 gives "2.50".
		return new DecimalFormat("0.00").format(pPrice);
    }

}
