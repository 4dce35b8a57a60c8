/*
 * Records one annotation on a product: the user who made it, an optional confidence and
 * classification, and a comment. All fields are final strings, and the user and comment are
 * required to be non-null.
 */
package nl.ixvodex.util.timeseries;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;

@Immutable
public final class ProductInfo {
    public static final Clasz<ProductInfo> clasz = Clasz.get(ProductInfo.class);

    private final String user; // not null
    @Nullable
    private final String confidence;
    @Nullable
    private final String classification;
    private final String comment; //not null

    public ProductInfo(final String user,
                       @Nullable final String confidence,
                       @Nullable final String classification,
                       final String comment) {
        // Rejects a null user or comment at construction time, so their getters never return null.
        Arguments.require.notNull(user).notNull(comment);
        this.user = user;
        this.confidence = confidence;
        this.classification = classification;
        this.comment = comment;
    }

    public String getUser() {
        return user;
    }

    @Nullable
    public String getConfidence() {
        return confidence;
    }

    @Nullable
    public String getClassification() {
        return classification;
    }

    public String getComment() {
        return comment;
    }
}
