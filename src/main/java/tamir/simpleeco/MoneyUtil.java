package tamir.simpleeco;

import java.util.Locale;

/**
 * Formats amounts of money with the configured currency symbol.
 */
public final class MoneyUtil {
    private MoneyUtil() {
    }

    /**
     * The amount with the currency symbol and thousands separators, e.g. $1,250 or -$40.
     */
    public static String money(long amount) {
        // Locale.ROOT groups with commas. For a negative amount the minus is moved in front of the
        // symbol.
        String digits = String.format(Locale.ROOT, "%,d", amount);
        String symbol = EcoConfig.current().currencySymbol;
        return digits.startsWith("-") ? "-" + symbol + digits.substring(1) : symbol + digits;
    }
}
