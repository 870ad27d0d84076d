package com.vmware.vcf.featuretoggle.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Ties a bean method, a controller method or class, or a bean class to the named feature.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(FeatureCondition.class)
public @interface FeatureToggle {

    /**
     * Feature name: a key of feature.properties, or for a bean class a Spring property.
     */
    String feature();
}
