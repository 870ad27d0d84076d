/*
 * Gates Spring MVC handler methods on feature state before they run. A FeatureToggle on the
 * handler method and one on its controller class must both name features that FeatureRepository
 * reports as on. Otherwise the request ends with status 404 and the handler is skipped. A missing
 * annotation at either level counts as on. FeatureConfigurationLoader registers this interceptor
 * for all requests.
 */
package com.vmware.vcf.featuretoggle.interceptor;

import com.vmware.vcf.featuretoggle.annotation.FeatureToggle;
import com.vmware.vcf.featuretoggle.repository.FeatureRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
@Slf4j
public class FeatureInterceptor implements HandlerInterceptor {

    @Autowired
    private FeatureRepository featureRepository;

    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object handler) throws Exception {
        // Handlers that are not controller methods, such as static resource handlers, carry no
        // toggle and pass through.
        if (!(handler instanceof HandlerMethod handlerMethod)) {
            return true;
        }
        // The method check runs first, and && short-circuits, so the class annotation is not read
        // when the method check fails. Example: a class toggled with an enabled feature and a
        // method toggled with an unset feature gives 404.
        if (handleMethodAnnotation(handlerMethod) && handleTypeAnnotation(handlerMethod.getBeanType())) {
            return true;
        } else {
            // Returning false stops the chain, so only the status is set and no response body is
            // written here.
            httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return false;
        }
    }

    @Override
    public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, Exception e) throws Exception {

    }

    private boolean handleTypeAnnotation(Class<?> controllerType) {
        FeatureToggle controllerTypeAnnotation = controllerType.getAnnotation(FeatureToggle.class);
        return checkFeatureState(controllerTypeAnnotation);
    }

    private boolean handleMethodAnnotation(HandlerMethod handlerMethod) {
        FeatureToggle methodAnnotation = handlerMethod.getMethodAnnotation(FeatureToggle.class);
        return checkFeatureState(methodAnnotation);
    }

    private boolean checkFeatureState(FeatureToggle featureToggle) {
        // null means this level has no toggle, so it does not block the request.
        if (featureToggle == null) {
            return true;
        }
        // isOn is false for names absent from the properties, so such a name hides the endpoint
        // and logs a warning.
        Boolean isFeatureOn = featureRepository.isOn(featureToggle.feature());
        if (!isFeatureOn) {
                log.warn("Feature {} is disabled", featureToggle.feature());
        }
        return isFeatureOn;
    }
}
