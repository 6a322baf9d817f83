/*
 * Marks types, constructors and methods that only Strider Loader itself uses; addons leave them be.
 */
package dev.prisafen.strider.loader.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface StriderLoaderInternal {
}
