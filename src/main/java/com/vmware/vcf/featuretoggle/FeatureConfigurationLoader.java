package com.vmware.vcf.featuretoggle;

import com.vmware.vcf.featuretoggle.interceptor.FeatureInterceptor;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Turns on proxy-based aspects, so FeatureToggleAspect's around advice applies to annotated beans.
 * Adds FeatureInterceptor to Spring MVC, so toggled controllers are checked on every request.
 */
@Configuration
@EnableAspectJAutoProxy
@RequiredArgsConstructor
public class FeatureConfigurationLoader implements WebMvcConfigurer {

    private final FeatureInterceptor featureInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(featureInterceptor);
    }
}
