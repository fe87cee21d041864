package tamir.simpleeco;

import java.util.Locale;

/**
 * Currency ids and amounts; money is the main currency, and others are named by their id.
 */
public final class CurrencyManager {
    private CurrencyManager() {
    }

    /**
     * Trimmed and lowercase; money when null or blank.
     */
    public static String normalize(String currencyId) {
        return currencyId == null || currencyId.isBlank() ? "money" : currencyId.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Money goes through MoneyUtil with the symbol. Any other id follows the amount in normalized
     * form, e.g. 4 and " Gems " give "4 gems".
     */
    public static String format(String currencyId, long amount) {
        String id = normalize(currencyId);
        return "money".equals(id) ? MoneyUtil.money(amount) : amount + " " + id;
    }

    /**
     * The currency module keeps no server state in this build; shutdown calls this all the same.
     */
    public static void clearServerState() {
    }
}
