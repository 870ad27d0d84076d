/*
 * Boots a sample web application that puts the library's FeatureToggle annotation on each kind of
 * target: single controller methods, a whole controller class, a service bean method and a bean
 * class. The GET endpoints let each toggle be tried by hand, and /beta reports whether the toggled
 * bean was registered.
 */
package com.example.featuretoggle;

import com.vmware.vcf.featuretoggle.annotation.FeatureToggle;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A host application for the library: it scans the library's package beside its own.
 */
@SpringBootApplication(scanBasePackages = {"com.example.featuretoggle", "com.vmware.vcf.featuretoggle"})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @RestController
    static class Endpoints {
        private final ReportService reportService;
        /**
         * Held through ObjectProvider so this controller can still be built when BetaBean is not
         * registered, since its toggle may leave it out.
         */
        private final ObjectProvider<BetaBean> betaBean;

        Endpoints(ReportService reportService, ObjectProvider<BetaBean> betaBean) {
            this.reportService = reportService;
            this.betaBean = betaBean;
        }

        @FeatureToggle(feature = "hello.enabled")
        @GetMapping("/hello")
        String hello() {
            return "hello";
        }

        @FeatureToggle(feature = "bye.enabled")
        @GetMapping("/bye")
        String bye() {
            return "bye";
        }

        @GetMapping("/report")
        String report() {
            return reportService.report();
        }

        @GetMapping("/beta")
        String beta() {
            // getIfAvailable returns null rather than failing when no BetaBean exists, and that
            // case maps to "absent".
            return betaBean.getIfAvailable() == null ? "absent" : "loaded";
        }
    }

    // The toggle sits on the class, so it covers every mapping declared inside it.
    @RestController
    @FeatureToggle(feature = "admin.enabled")
    static class AdminEndpoints {
        @GetMapping("/admin")
        String admin() {
            return "admin";
        }
    }

    @Service
    static class ReportService {
        @FeatureToggle(feature = "report.enabled")
        public String report() {
            return "report";
        }
    }

    @Component
    @FeatureToggle(feature = "beta.enabled")
    static class BetaBean {
    }
}
