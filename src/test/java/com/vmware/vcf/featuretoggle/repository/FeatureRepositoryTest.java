/*
 * Builds FeatureRepository directly from a classpath resource, a switch for external files and a
 * list of candidate override paths. It checks how the classpath defaults merge with one override
 * file, including the cases where reading fails or the inputs clash. Each test writes its files
 * into a fresh JUnit temporary directory.
 */
package com.vmware.vcf.featuretoggle.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcf.featuretoggle.repository.FeatureRepository.FeatureStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.ex.ConversionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

class FeatureRepositoryTest {

    @TempDir
    Path dir;

    /**
     * Writes the given text as override.properties and returns two candidates with a missing path
     * first, so every caller also shows that absent candidates are skipped.
     */
    private List<String> candidates(String overrides) throws IOException {
        Files.writeString(dir.resolve("override.properties"), overrides);
        return List.of(dir.resolve("missing.properties").toString(), dir.resolve("override.properties").toString());
    }

    private static Set<String> names(List<FeatureStatus> features) {
        return features.stream().map(FeatureStatus::name).collect(Collectors.toSet());
    }

    @Test
    void overrideFileWinsOverClasspathDefaults() throws IOException {
        // The first candidate does not exist, so the second one is read.
        FeatureRepository repository = new FeatureRepository("/feature.properties", true,
                candidates("feature.overridden=true\nfeature.extra=true\n"));

        assertTrue(repository.isOn("feature.on"));
        assertTrue(repository.isOff("feature.off"));
        // feature.overridden is false in the classpath file, so true here can only come from the
        // override.
        assertTrue(repository.isOn("feature.overridden"));
        // A key found only in the override is still added to the set of features.
        assertTrue(repository.isOn("feature.extra"));
        assertFalse(repository.isOn("feature.unknown"));
        assertEquals(Set.of("feature.on", "feature.off", "feature.overridden", "feature.extra"),
                names(repository.getAllFeatures()));
        // Only keys from the override file are reported, and list equality also checks that they
        // come back in the order the file lists them.
        assertEquals(List.of(new FeatureStatus("feature.overridden", true), new FeatureStatus("feature.extra", true)),
                repository.getOverriddenFeatures());
    }

    @Test
    void externalFilesTurnedOffIgnoreTheOverride() throws IOException {
        FeatureRepository repository = new FeatureRepository("/feature.properties", false,
                candidates("feature.overridden=true\n"));

        // With the switch false the candidates are not read, so the classpath value stays.
        assertFalse(repository.isOn("feature.overridden"));
        assertTrue(repository.getOverriddenFeatures().isEmpty());
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void overrideFileThatFailsHalfwayAppliesNoKeyAndWarns(CapturedOutput output) throws IOException {
        // A plain reader cannot follow include, so reading stops after the first line.
        FeatureRepository repository = new FeatureRepository("/feature.properties", true,
                candidates("feature.overridden=true\ninclude=more.properties\n"));

        // The key read before the failure is dropped as well, so a broken file applies nothing at
        // all.
        assertFalse(repository.isOn("feature.overridden"));
        assertTrue(repository.getOverriddenFeatures().isEmpty());
        assertTrue(output.getOut().contains("Could not load feature properties from file"));
    }

    @Test
    void twoExistingOverrideFilesFailConstruction() throws IOException {
        Files.writeString(dir.resolve("first.properties"), "feature.on=false\n");
        Files.writeString(dir.resolve("second.properties"), "feature.on=false\n");
        List<String> both = List.of(dir.resolve("first.properties").toString(), dir.resolve("second.properties").toString());

        // Both files exist and even agree, yet the constructor refuses, so at most one candidate
        // may exist.
        assertThrows(IllegalStateException.class, () -> new FeatureRepository("/feature.properties", true, both));
    }

    @Test
    void missingClasspathResourceLeavesEveryFeatureOff() {
        // A missing classpath resource does not fail construction; it simply yields no features.
        FeatureRepository repository = new FeatureRepository("/absent.properties", false, List.of());

        assertFalse(repository.isOn("feature.on"));
        assertTrue(repository.getAllFeatures().isEmpty());
    }

    @Test
    void valueThatIsNotABooleanMakesIsOnThrow() throws IOException {
        FeatureRepository repository = new FeatureRepository("/feature.properties", true, candidates("feature.on=maybe\n"));

        // Construction succeeds with the bad value; the ConversionException comes only when isOn
        // reads it as a boolean.
        assertThrows(ConversionException.class, () -> repository.isOn("feature.on"));
    }
}
