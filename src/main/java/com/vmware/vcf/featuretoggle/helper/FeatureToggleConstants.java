package com.vmware.vcf.featuretoggle.helper;

/**
 * When false, FeatureRepository reads only the classpath file and ignores the override files.
 */
public class FeatureToggleConstants {

    /**
     * Flag to enable (true)/disable (false) external override.
     */
    public static final boolean EXTERNAL_OVERRIDE_ENABLED = true;
}
