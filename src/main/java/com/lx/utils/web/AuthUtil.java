/*
 * Issues and resolves login tokens. createToken stores the user's JSON in Redis under the token
 * prefix plus a random 32-character id. getUserInfo reads it back using the request's
 * authorization header. A missing header, an unknown or expired token, or unreadable JSON all give
 * null, so callers treat null as not logged in.
 */
package com.lx.utils.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 登录令牌: 用户信息以JSON存入redis
 */
@Component
public class AuthUtil {

    private static final Logger log = LoggerFactory.getLogger(AuthUtil.class);
    private static final String TOKEN_KEY = "token:";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public String createToken(UserInfo userInfo) {
        String token = LX.uuid32(32);
        // The timeout defaults to 30 minutes and is read on each call. The expiry is fixed at
        // creation, and getUserInfo does not renew it.
        long minutes = Long.parseLong(OS.getProperty(DefaultBaseConstant.SERVER_TOKEN_TIMEOUT_MINUTES, "30"));
        stringRedisTemplate.opsForValue().set(TOKEN_KEY + token, LX.toJSONString(userInfo), minutes, TimeUnit.MINUTES);
        return token;
    }

    public UserInfo getUserInfo(HttpServletRequest request) {
        String token = request.getHeader(DefaultBaseConstant.AUTHORIZATION);
        if (LX.isEmpty(token)) {
            return null;
        }
        String json = stringRedisTemplate.opsForValue().get(TOKEN_KEY + token);
        try {
            return json == null ? null : MAPPER.readValue(json, UserInfo.class);
        } catch (Exception e) {
            log.error("读取登录信息失败!", e);
            return null;
        }
    }
}
