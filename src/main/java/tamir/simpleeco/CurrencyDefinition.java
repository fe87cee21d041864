package tamir.simpleeco;

/**
 * Stored in EconomyData for a module whose code is not part of this build.
 */
public class CurrencyDefinition {
    /**
     * Called by EconomyData.fixNulls after loading; this build holds no fields to repair.
     */
    public void fix() {
    }
}
