package tamir.simpleeco;

/**
 * One item's price change from a bot update or a floor repair; saved in the price history.
 */
public class PriceChangeResult {
    /**
     * These field names are the keys stored in economy-history.json; renaming one changes the
     * saved format.
     */
    public String itemId;
    public long oldPrice;
    public long newPrice;
    public String category;

    public PriceChangeResult(String itemId, long oldPrice, long newPrice, String category) {
        this.itemId = itemId;
        this.oldPrice = oldPrice;
        this.newPrice = newPrice;
        this.category = category;
    }
}
