/*
 * Static access to the Spring ApplicationContext, captured when the container creates this
 * component, plus per-thread request state. That state is the UserInfo and firm id in ThreadLocals
 * and a trace id in the SLF4J MDC. Every context-backed method throws NullPointerException before
 * the context is set. Thread values stay on a pooled thread until remove is called, so skipping it
 * lets one request's user reach the next request.
 */
package com.lx.utils;

import com.lx.entity.UserInfo;
import com.lx.util.LX;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 应用上下文、配置与线程内请求信息
 */
@Component
public class OS implements ApplicationContextAware {

    private static final String LOG_TRACE_ID = "requestId";

    /**
     * Static so the static accessors can reach it; it is assigned only by setApplicationContext.
     */
    private static ApplicationContext context;
    private static final ThreadLocal<UserInfo> USER_INFO = new ThreadLocal<>();
    private static final ThreadLocal<String> FIRM_ID = new ThreadLocal<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }

    public static String getProperty(String key) {
        return context.getEnvironment().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return context.getEnvironment().getProperty(key, defaultValue);
    }

    public static String getEnv() {
        String[] profiles = context.getEnvironment().getActiveProfiles();
        // Only the first active profile counts: profiles dev and test give dev, and no profiles
        // give null.
        return profiles.length == 0 ? null : profiles[0];
    }

    public static boolean isDev() {
        return "dev".equals(getEnv());
    }

    public static void setLogTraceId() {
        // Each call stores a new 16-character hex id, replacing any earlier id on this thread.
        MDC.put(LOG_TRACE_ID, LX.uuid32(16));
    }

    public static String getLogTraceId() {
        return MDC.get(LOG_TRACE_ID);
    }

    public static void setUserInfo(UserInfo userInfo) {
        USER_INFO.set(userInfo);
    }

    public static UserInfo getUserInfo() {
        return USER_INFO.get();
    }

    public static void setFirmId(String firmId) {
        FIRM_ID.set(firmId);
    }

    public static String getFirmId() {
        return FIRM_ID.get();
    }

    /**
     * Clears the user and firm id but leaves the MDC trace id in place.
     */
    public static void remove() {
        USER_INFO.remove();
        FIRM_ID.remove();
    }

    public static String getIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * 一分钟内 key 的调用次数不超过 callNumber 时允许访问
     */
    public static boolean allowAccessByCallFrequency(String key, String callNumber) {
        // Fixed one-minute window: the first increment creates the counter and starts its expiry,
        // and later increments only count. With callNumber 2, calls 1 and 2 return true and call 3
        // returns false until the key expires. callNumber must parse as a long.
        StringRedisTemplate redis = getBean(StringRedisTemplate.class);
        String redisKey = "callFrequency:" + key;
        Long count = redis.opsForValue().increment(redisKey);
        if (count != null && count == 1) {
            redis.expire(redisKey, 1, TimeUnit.MINUTES);
        }
        return count != null && count <= Long.parseLong(callNumber);
    }
}
