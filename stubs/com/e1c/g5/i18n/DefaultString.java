// Replacement of the maker's i18n library (com.e1c.g5.i18n), which can't be had: only the members the installer logic calls.
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text of a method of a {@link Localizable} interface. Placeholders {@code {0}}, {@code {1}}, ... stand for the
 * method's arguments by index.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultString
{
	String value();
}
