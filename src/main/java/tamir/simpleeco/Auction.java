package tamir.simpleeco;

/**
 * Stored in EconomyData for a module whose code is not part of this build; no member is used here.
 */
public class Auction {
}
