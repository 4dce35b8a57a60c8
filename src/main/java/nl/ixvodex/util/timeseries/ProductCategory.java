package nl.ixvodex.util.timeseries;

/**
 * Category of a Product. NONE belongs to Product.NONE.
 */
public enum ProductCategory {
    NONE
}
