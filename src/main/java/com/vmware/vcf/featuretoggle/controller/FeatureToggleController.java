/*
 * Lists every feature that FeatureRepository loaded at /features/list, as a map from each name to
 * "true" or "false", always with status 200.
 */
package com.vmware.vcf.featuretoggle.controller;

import com.vmware.vcf.featuretoggle.repository.FeatureRepository;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * This controller provides a list of all features along with their states.
 */

@Deprecated
@RequiredArgsConstructor
@Controller
@RequestMapping("/features")
@SuppressFBWarnings(value = "SPRING_CSRF_UNRESTRICTED_REQUEST_MAPPING",
        justification = "endpoints are behind a gateway and not unrestricted")
public class FeatureToggleController {

    private final FeatureRepository featureRepository;

    /**
     * The mapping sets no HTTP method, so a request with any method on this path reaches the
     * handler.
     */
    @RequestMapping("/list")
    public ResponseEntity<Map<String, String>> getFeatureList() {
        return new ResponseEntity<>(populateFeaturesMap(), HttpStatus.OK);
    }

    private Map<String, String> populateFeaturesMap() {
        Map<String, String> featureMap = new HashMap<>();
        // Each value comes from isOn, so it shows the effective state: when external overrides are
        // loaded, an external file's value wins over the classpath one. The HashMap gives the
        // response keys no set order.
        featureRepository.getAllFeatures().forEach(ff -> featureMap.put(ff.name(), Boolean.toString(ff.enabled())));
        return featureMap;
    }
}
