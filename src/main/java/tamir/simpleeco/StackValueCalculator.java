package tamir.simpleeco;

import org.bukkit.inventory.ItemStack;

/**
 * Overflow-safe money sums and stack values.
 */
public final class StackValueCalculator {
    private StackValueCalculator() {
    }

    /**
     * Adds two amounts, a negative one counting as 0, and saturates at Long.MAX_VALUE.
     */
    public static long addNonNegative(long left, long right) {
        long a = Math.max(0L, left);
        long b = Math.max(0L, right);
        // Compared before adding so the sum cannot wrap. For example, MAX_VALUE - 5 plus 10 gives
        // MAX_VALUE.
        return b > Long.MAX_VALUE - a ? Long.MAX_VALUE : a + b;
    }

    /**
     * The price times the stack's amount, saturating; 0 for an empty stack or a price of 0 or
     * less.
     */
    public static long stackSellValue(long price, ItemStack stack) {
        if (price <= 0L || Materials.isEmpty(stack)) return 0L;
        try {
            // multiplyExact throws on overflow, which becomes the saturated value.
            return Math.multiplyExact(price, stack.getAmount());
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }
}
