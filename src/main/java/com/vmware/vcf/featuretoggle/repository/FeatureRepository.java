package com.vmware.vcf.featuretoggle.repository;

import static com.vmware.vcf.featuretoggle.helper.FeatureToggleConstants.EXTERNAL_OVERRIDE_ENABLED;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * This repository holds feature configuration read from properties file. Default behavior of getting features
 * from external overridden values can be disabled by setting EXTERNAL_OVERRIDE_ENABLED.
 */
@Repository
@Slf4j
public class FeatureRepository {

    /**
     * Leading slash makes this an absolute classpath resource path.
     */
    private static final String CLASSPATH_PROPERTY_SOURCE = "/feature.properties";
    /**
     * At most one of these may exist when the repository is built. Otherwise construction fails.
     */
    private static final List<String> OPTIONAL_EXTERNAL_FILES = List.of(
            "/home/vcf/feature.properties",
            "/etc/vmware/feature-state-switches/feature-overrides.properties"
    );
    /**
     * All lookups go here. overriddenConfiguration holds only keys from the external file, and it
     * is empty when overrides are off.
     */
    private final ImmutableConfiguration configuration;
    private final ImmutableConfiguration overriddenConfiguration;


    @Autowired
    public FeatureRepository() {
        this(CLASSPATH_PROPERTY_SOURCE, EXTERNAL_OVERRIDE_ENABLED, OPTIONAL_EXTERNAL_FILES);
    }

    /**
     * Checks if the feature with given key is turned on.
     *
     * @param key Feature name to check
     * @return true if feature is enabled, false otherwise or key doesn't exist.
     */
    public Boolean isOn(String key) {
        // An absent key gives false. A value that cannot be converted to boolean throws instead of
        // giving false.
        boolean status = configuration.getBoolean(key, false);
        log.trace("Feature {} has status {}", key, status);
        return status;
    }

    /**
     * Checks if the feature with given key is turned off.
     *
     * @param key Feature name to check
     * @return false if feature is enabled, true otherwise or key doesn't exist.
     */
    public Boolean isOff(String key) {
        return !isOn(key);
    }

    public record FeatureStatus(String name, boolean enabled) {
    }

    /**
     * Get a list of all feature flags from classpath as well as external properties if available.
     *
     * @return List of all feature flags
     */
    public List<FeatureStatus> getAllFeatures() {
        return convertToFeatureStatuses(configuration);
    }

    /**
     * Get all feature flags that have been overridden by the properties in the external property files.
     *
     * @return List of overridden features
     */
    public List<FeatureStatus> getOverriddenFeatures() {
        return convertToFeatureStatuses(this.overriddenConfiguration);
    }

    /**
     * Converts the given {@link ImmutableConfiguration} to a list of {@link FeatureStatus}.
     *
     * @param config Configuration to be converted to feature statuses
     * @return List of all feature flags
     */
    private List<FeatureStatus> convertToFeatureStatuses(final ImmutableConfiguration config) {
        List<FeatureStatus> featureStatuses = new ArrayList<>();

        // Status comes from isOn on the merged configuration. For override keys this equals the
        // override value, because external files take precedence.
        config.getKeys().forEachRemaining(key -> featureStatuses.add(new FeatureStatus(key, isOn(key))));
        return featureStatuses;
    }

    /**
     * Classpath defaults always load. External overrides load only when loadExternalFiles is true.
     */
    FeatureRepository(String classpathSource,
                      boolean loadExternalFiles,
                      List<String> optionalPropertyFiles) {

        PropertiesConfiguration classpathProperties = getClasspathProperties(classpathSource);

        if (!loadExternalFiles) {
            this.configuration = classpathProperties;
            this.overriddenConfiguration = new PropertiesConfiguration();
            return;
        }

        PropertiesConfiguration externalProperties = getExternalProperties(optionalPropertyFiles);
        CompositeConfiguration compositeConfiguration = new CompositeConfiguration();
        // Precedence of configuration values is as per the order added.
        compositeConfiguration.addConfiguration(externalProperties);
        // Added after the external properties, so a key defined in both resolves to the override.
        // For example, a default of false and an override of true gives true.
        compositeConfiguration.addConfiguration(classpathProperties);
        this.configuration = compositeConfiguration;
        this.overriddenConfiguration = externalProperties;
    }

    private PropertiesConfiguration getClasspathProperties(String classpathSource) {
        PropertiesConfiguration classpathProperties = new PropertiesConfiguration();
        try {
            InputStream inputStream = getClass().getResourceAsStream(classpathSource);

            // A missing resource yields an empty configuration, so every feature reads as off
            // unless it is overridden.
            if (inputStream == null) {
                log.warn("Could not load {} from the classpath", classpathSource);
                return classpathProperties;
            }

            // InputStreamReader without a charset decodes with the platform default.
            try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
                classpathProperties.read(inputStreamReader);
            }
        } catch (IOException | ConfigurationException e) {
            // Failures are logged, not thrown, so construction continues with an empty or partly
            // read configuration.
            log.warn("Could not load {} from the classpath: {}", classpathSource, e.getMessage());
        }
        return classpathProperties;
    }

    private PropertiesConfiguration getExternalProperties(List<String> optionalPropertyFiles) {

        // The existence check runs only when there are two or more candidates. Two files present
        // at once abort construction.
        if (optionalPropertyFiles != null && optionalPropertyFiles.size() > 1) {
            long numberOfExternalFilesPresent = optionalPropertyFiles.stream()
                    .filter(file -> Files.exists(Paths.get(file))).count();
            if (numberOfExternalFilesPresent > 1) {
                throw new IllegalStateException("Cannot have multiple files specifying feature overrides. Must be exactly one of "
                        + OPTIONAL_EXTERNAL_FILES);
            }
        }
        PropertiesConfiguration config = new PropertiesConfiguration();
        // The first file that opens and parses wins. Missing or unreadable files are skipped, and
        // if none loads, no overrides apply. A file that exists but fails is logged as a warning, and
        // none of its keys apply.
        for (String filePath : optionalPropertyFiles) {
            try (FileReader reader = new FileReader(filePath)) {
                config.read(reader);
                log.debug("Loaded feature properties from {}", filePath);
                // Stops after one file, so later candidates never add keys.
                break;
            } catch (IOException | ConfigurationException e) {
                if (Files.exists(Paths.get(filePath))) {
                    config.clear();
                    log.warn("Could not load feature properties from file {}: {}", filePath, e.getMessage());
                } else {
                    log.trace("Could not load feature properties from file {}", filePath, e);
                }
            }
        }
        return config;
    }
}
