/*
 * Starts a full Spring Boot context over this package with the test feature.properties, then
 * checks through MockMvc and a direct bean call what each kind of toggle does at run time. The
 * expected values rest on that properties file setting feature.on to true and both feature.off and
 * feature.overridden to false. The last test builds small contexts with ApplicationContextRunner
 * instead, so it can vary the bean.flag property from run to run.
 */
package com.vmware.vcf.featuretoggle;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.vmware.vcf.featuretoggle.annotation.FeatureToggle;

import java.lang.reflect.UndeclaredThrowableException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Service;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Runs the library as an application joins it: scanning its package, with the test feature.properties.
 */
@SpringBootTest(classes = FeatureToggleApplicationTest.TestApplication.class)
@AutoConfigureMockMvc
class FeatureToggleApplicationTest {

    /**
     * Registers the nested toggled classes through Import; ToggledBean is left out, so it appears
     * only in the context runner test.
     */
    @SpringBootApplication
    @Import({ToggledMethods.class, ToggledClass.class, ToggledService.class})
    static class TestApplication {
    }

    @RestController
    static class ToggledMethods {
        @FeatureToggle(feature = "feature.on")
        @GetMapping("/on")
        String on() {
            return "ran";
        }

        @FeatureToggle(feature = "feature.off")
        @GetMapping("/off")
        String off() {
            return "ran";
        }
    }

    @RestController
    @FeatureToggle(feature = "feature.off")
    static class ToggledClass {
        @GetMapping("/class")
        String call() {
            return "ran";
        }
    }

    @Service
    static class ToggledService {
        @FeatureToggle(feature = "feature.on")
        public String on() {
            return "ran";
        }

        @FeatureToggle(feature = "feature.off")
        public String off() {
            return "ran";
        }
    }

    @FeatureToggle(feature = "bean.flag")
    static class ToggledBean {
    }

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private ToggledService toggledService;

    @Test
    void listAnswersEveryFeature() throws Exception {
        // Strict JSON matching means the body must hold exactly these three keys, and each value
        // must be the string "true" or "false", not a JSON boolean.
        mockMvc.perform(post("/features/list")).andExpect(status().isOk()).andExpect(content().json(
                "{\"feature.on\":\"true\",\"feature.off\":\"false\",\"feature.overridden\":\"false\"}", true));
    }

    @Test
    void toggledControllersAnswer404WhileTheirFeatureIsOff() throws Exception {
        mockMvc.perform(get("/on")).andExpect(status().isOk()).andExpect(content().string("ran"));
        // A disabled feature answers 404 with an empty body, whether the toggle is on the method
        // or on the controller class.
        mockMvc.perform(get("/off")).andExpect(status().isNotFound()).andExpect(content().string(""));
        mockMvc.perform(get("/class")).andExpect(status().isNotFound()).andExpect(content().string(""));
    }

    @Test
    void toggledBeanMethodRunsOnlyWhileItsFeatureIsOn() {
        assertThat(toggledService.on()).isEqualTo("ran");
        // The disabled call surfaces as UndeclaredThrowableException, which a Java proxy throws
        // for a checked exception the method does not declare; its cause holds the message naming
        // the feature.
        assertThatThrownBy(toggledService::off).isInstanceOf(UndeclaredThrowableException.class)
                .cause().hasMessage("Method execution is not allowed as feature feature.off is disabled");
    }

    @Test
    void toggledBeanClassLoadsOnlyWhenItsSpringPropertyIsTrue() {
        // ToggledClass is added as a control: although its feature is off, the context still holds
        // it, so a class toggle on a controller does not drop the bean, while one on a plain class
        // does.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withUserConfiguration(ToggledBean.class, ToggledClass.class);

        // TRUE loads the bean, so case is ignored; "yes" does not count as true, and an unset
        // property also leaves the bean out.
        runner.withPropertyValues("bean.flag=TRUE").run(context -> assertThat(context).hasSingleBean(ToggledBean.class));
        runner.withPropertyValues("bean.flag=yes").run(context -> assertThat(context).doesNotHaveBean(ToggledBean.class)
                .hasSingleBean(ToggledClass.class));
        runner.run(context -> assertThat(context).doesNotHaveBean(ToggledBean.class).hasSingleBean(ToggledClass.class));
    }
}
