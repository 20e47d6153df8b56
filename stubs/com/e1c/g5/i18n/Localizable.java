// Replacement of the maker's i18n library (com.e1c.g5.i18n), which can't be had: only the members the installer logic calls.
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface of localized strings, whose instance {@link LocalizableFactory#create(Class)} makes.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Localizable
{
}
