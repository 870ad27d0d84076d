/*
 * Decides at bean registration whether a component annotated with FeatureToggle is created, by
 * reading its feature name and looking that name up as a property in the Spring Environment rather
 * than in FeatureRepository's files. Components without the annotation always pass. Toggled
 * controllers also always pass, and FeatureInterceptor checks them on each request instead.
 */
package com.vmware.vcf.featuretoggle.annotation;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class can be used to enable a component(s) to start/be picked up by application context only if a particular
 * condition, feature is turned on/enabled.
 */
public class FeatureCondition implements Condition {
    private static final Logger logger = LoggerFactory.getLogger(FeatureCondition.class);

    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",
        justification = "cannot satisfy spotbugs even with checks: https://github.com/spotbugs/spotbugs/issues/651")
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        if (annotatedTypeMetadata.isAnnotated(FeatureToggle.class.getCanonicalName())
            && !annotatedTypeMetadata.isAnnotated(RestController.class.getCanonicalName())
            && !annotatedTypeMetadata.isAnnotated(Controller.class.getCanonicalName())) {
            Map<String, Object> annotationAttributes =
                annotatedTypeMetadata.getAnnotationAttributes(FeatureToggle.class.getCanonicalName());

            // getAnnotationAttributes can return null, and Validate.notNull turns that into a
            // NullPointerException with this message before the map is read.
            Validate.notNull(annotationAttributes, "annotationAttributes is null");
            String feature = (String) annotationAttributes.get("feature");
            // A missing property gives null, which trimToEmpty turns into "", and parseBoolean("")
            // is false, so an unset feature keeps the bean out. A value of " TRUE " trims to
            // "TRUE" and matches, because parseBoolean ignores case.
            String status = StringUtils.trimToEmpty(conditionContext.getEnvironment().getProperty(feature));
            logger.debug("Feature {}, status {}", feature, status);
            return Boolean.parseBoolean(status);
        } else {
            return true;
        }
    }
}
