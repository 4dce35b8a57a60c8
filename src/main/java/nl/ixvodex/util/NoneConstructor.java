package nl.ixvodex.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the constructor that builds the NONE instance of a class. The value tells whether that
 * instance refers to the NONE instances of other classes. Documentation only: source retention.
 */
@Documented
@Target(ElementType.CONSTRUCTOR)
@Retention(RetentionPolicy.SOURCE)
public @interface NoneConstructor {
    ReferencesOtherNones value();
}
