/*
 * Wraps every method annotated with FeatureToggle in around advice. The advice asks
 * FeatureRepository whether the named feature is on and runs the method only when it is, through
 * the proxies that FeatureConfigurationLoader enables.
 */
package com.vmware.vcf.featuretoggle.aspect;

import com.vmware.vcf.featuretoggle.annotation.FeatureToggle;
import com.vmware.vcf.featuretoggle.repository.FeatureRepository;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class FeatureToggleAspect {

    private static final String error_msg = "Method execution is not allowed as feature %s is disabled";

    @Autowired
    private FeatureRepository featureRepository;

    @Around("execution(@com.vmware.vcf.featuretoggle.annotation.FeatureToggle * *(..))")
    public Object checkFeatureToggle(ProceedingJoinPoint proceedingJoinPoint) throws Throwable{
        MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
        Method method = signature.getMethod();
        FeatureToggle featureToggle = method.getAnnotation(FeatureToggle.class);
        String value = featureToggle.feature();
        try {
            // isOn is false for a key missing from the loaded properties, so an unknown feature
            // name blocks the call as well. The target method then never runs.
            if (!featureRepository.isOn(value)) {
                throw new Exception(String.format(error_msg, value));
            }
            return proceedingJoinPoint.proceed();
        } catch (Throwable e) {
            // The disabled-feature exception and anything the target method throws both reach the
            // caller unchanged.
            throw e;
        }
    }
}
