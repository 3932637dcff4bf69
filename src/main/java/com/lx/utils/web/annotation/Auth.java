/*
 * Marks handler classes or methods with access rules kept at runtime for reflection: whether login
 * is needed, whether the call is system-only, an IP whitelist property name, a user-type pattern
 * and a per-user call limit.
 */
package com.lx.utils.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Auth {

    /**
     * 是否需要登录
     */
    boolean value() default true;

    /**
     * 是否系统调用接口(请求头 sysAuthorization)
     */
    boolean isSysMethod() default false;

    /**
     * 保存IP白名单正则的配置项名
     */
    String ipWhiteListRegexApplicationKey() default "";

    /**
     * 允许访问的用户类型正则
     */
    String allowUserTypeRegex() default "";

    /**
     * 每个用户每分钟对该接口的调用次数上限
     */
    String callNumberByUser() default "";
}
