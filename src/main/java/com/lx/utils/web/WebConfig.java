/*
 * Wires the request security chain: a servlet filter on every URL built around AuthUtil, and an
 * MVC interceptor on every path except the configured open URLs. The filter runs before the
 * DispatcherServlet, so it sees each request before the interceptor does.
 */
package com.lx.utils.web;

import com.lx.utils.constant.DefaultBaseConstant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {

    @Autowired
    private AuthUtil authUtil;

    @Bean
    public FilterRegistrationBean<SecurityFilter> securityFilter() {
        FilterRegistrationBean<SecurityFilter> registration = new FilterRegistrationBean<>(new SecurityFilter(authUtil));
        registration.addUrlPatterns("/*");
        return registration;
    }

    @Bean
    public DefaultSecurityInterceptor defaultSecurityInterceptor() {
        return new DefaultSecurityInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Because @Configuration classes are proxied, calling the @Bean method here returns the
        // container's singleton rather than a second interceptor.
        registry.addInterceptor(defaultSecurityInterceptor()).addPathPatterns("/**")
                .excludePathPatterns(DefaultBaseConstant.DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URLS);
    }
}
