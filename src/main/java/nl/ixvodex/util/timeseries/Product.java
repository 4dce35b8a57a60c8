/*
 * Holds an immutable description of a produced item: identifier, name, category, the ProductInfo
 * annotations attached to it, and a product time. NONE stands in for the absence of a product and
 * is recognised by identity through isNone.
 */
package nl.ixvodex.util.timeseries;

import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ReferencesOtherNones;
import nl.ixvodex.util.UnmodifiableList;

@Immutable
public final class Product implements None {
    public static final Product NONE = new Product();
    private final String id;
    private final String name;
    private final ProductCategory category;
    private final ProductInfo[] productInfos;
    private final long productTime;

    /**
     * Fills every field with a non-null placeholder that refers to other NONE-style values, such
     * as ProductCategory.NONE and an empty info array.
     */
    @NoneConstructor(ReferencesOtherNones.YES)
    private Product() {
        id = "none";
        name = "none";
        category = ProductCategory.NONE;
        productInfos = Clasz.get(ProductInfo.class).emptyArray();
        productTime = Long.MIN_VALUE;
    }

    public Product(final String id,
                   final String name,
                   final ProductCategory category,
                   final ProductInfo[] productInfos,
                   final long productTime) {

        // Fails fast when id, category or productInfos is null; name is not checked and may be
        // null.
        Arguments.require.notNull(id).notNull(category).notNull(productInfos);

        this.id = id;
        this.name = name;
        this.category = category;
        this.productInfos = ObjectUtils.unsafe(productInfos);
        this.productTime = productTime;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ProductCategory getCategory() {
        return category;
    }

    /**
     * Exposes the infos as an UnmodifiableList built over the stored array, so callers cannot
     * change the product through it.
     */
    public UnmodifiableList<ProductInfo> getProductInfos() {
        return ProductInfo.clasz.listUnsafe(productInfos);
    }

    public long getProductTime() {
        return productTime;
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
