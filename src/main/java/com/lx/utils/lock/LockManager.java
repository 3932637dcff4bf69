/*
 * Hands out a new RedisLock for a key and an expiry in seconds on each call, all sharing the
 * injected StringRedisTemplate.
 */
package com.lx.utils.lock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class LockManager {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public RedisLock getLock(String key, int expireSeconds) {
        return new RedisLock(stringRedisTemplate, key, expireSeconds);
    }
}
