package com.vmware.vcf.featuretoggle;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Turns on proxy-based aspects, so FeatureToggleAspect's around advice applies to annotated beans.
 */
@Configuration
@EnableAspectJAutoProxy
public class FeatureConfigurationLoader {
}
