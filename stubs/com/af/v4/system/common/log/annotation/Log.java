package com.af.v4.system.common.log.annotation;

import com.af.v4.system.common.log.enums.BusinessType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the com.af.v4 framework's operation log annotation (common-log module): the annotation only,
 * the framework's log aspect is not rebuilt.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {
    String title() default "";

    BusinessType businessType();
}
