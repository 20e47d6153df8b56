package com._1c.installer.logic.impl.session;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Session scope annotation.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@ScopeAnnotation
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface SessionScoped
{

}
