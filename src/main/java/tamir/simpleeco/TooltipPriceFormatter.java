package tamir.simpleeco;

/**
 * Prices as item tooltips and status lines show them.
 */
public final class TooltipPriceFormatter {
    private TooltipPriceFormatter() {
    }

    /**
     * The sell price times the buy multiplier, rounded and saturating; 0 for a sell price of 0.
     */
    public static long buyPrice(long sellPrice, PriceTooltipManager.Settings settings) {
        if (sellPrice <= 0L) return 0L;
        // Math.round(double) saturates at Long.MAX_VALUE. For example, 2000 at 1.5 gives 3000.
        return Math.round(sellPrice * settings.buyPriceMultiplier);
    }

    public static String money(long amount, PriceTooltipManager.Settings settings) {
        return MoneyUtil.money(amount);
    }
}
