/*
 * A reentrant distributed lock kept in a Redis hash: the key is the lock name plus "_lock", each
 * field is a holder's lock value, and each field's value counts that holder's nested acquisitions.
 * lock() and unlock() each run a Lua script through StringRedisTemplate, passing the lock value
 * and the expiry in seconds; every successful acquire or partial release resets the key's TTL.
 * tryLock and lockBlock poll lock() with sleeps of about 100 ms, until a timeout or without limit.
 * The lock value comes from OS.getLogTraceId(), or from LX.uuid32(10) when that is null, so
 * instances built under the same trace id reenter rather than block each other.
 */
package com.lx.utils.lock;

import com.lx.util.LX;
import com.lx.utils.OS;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

public class RedisLock {


    private static final Logger log = LoggerFactory.getLogger(RedisLock.class);

    /**
     * Runs both scripts; the lock state lives only in Redis, not in this object.
     */
    private StringRedisTemplate  stringRedisTemplate;

    /**
     * Redis key of the hash; the constructor appends "_lock", so the name "order" becomes key
     * "order_lock".
     */
    private String lockKey;
    /** 线程唯一标识 */
    private String lockValue;

    /** 锁超时时间(秒) */
    private  int expireTime = 60;

    public int getExpireTime() {
        return expireTime;
    }

    /**
     * Only takes effect on the next lock() or unlock() call, since both pass expireTime as
     * ARGV[2]; an existing TTL is not touched until then.
     */
    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Two instances for the same key created while the same trace id is set share one hash field,
     * so the second lock() succeeds as a reentry and raises the count.
     */
    RedisLock(StringRedisTemplate stringRedisTemplate, String lockKey) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.lockKey = lockKey+"_lock";
        this.lockValue = OS.getLogTraceId();

        if(this.lockValue == null){
            this.lockValue = LX.uuid32(10);
        }
    }


    RedisLock(StringRedisTemplate stringRedisTemplate, String lockKey, int expireTime) {
        this(stringRedisTemplate,lockKey);
        this.expireTime = expireTime;
    }

    /**
     * 获取锁
     *
     * @param timeout 获取锁的超时时间
     *
     * @return 获取结果
     */
    public boolean tryLock(long timeout) {
        // The timeout is in milliseconds; a timeout of zero or less returns false without a single
        // attempt. With 250, attempts happen at about 0, 100 and 200 ms, and the loop then ends.
        long nowTime = System.currentTimeMillis();
        //在timeout的时间范围内不断轮询锁
        while (System.currentTimeMillis() - nowTime < timeout) {
            //锁定成功
            if (lock()) {
                return true;
            }
            //否则循环等待，在timeout时间内仍未获取到锁，则获取失败
            this.sleep(100, 50000);
        }
        return false;
    }

    /**
     * 上锁
     */
    public boolean lock() {
        List<String>                   keys         = new ArrayList<>();
        keys.add(lockKey);
        final DefaultRedisScript<Long> redisScript  = new DefaultRedisScript<>();
        redisScript.setScriptText(LOCK_LUA);
        redisScript.setResultType(Long.class);
        // The script returns 1 when the lock was created or reentered and 0 when another value
        // holds it; the expiry is sent as a string because this template serializes arguments as
        // strings.
        final Long                     result       = stringRedisTemplate.execute(redisScript, keys, lockValue, expireTime + "");
        // Reads the field back only for the debug log, showing the current reentry count at the
        // cost of one more round trip.
        if(result == 1){
            log.debug("分布式锁-加锁:" + this.lockKey + " " + stringRedisTemplate.opsForHash().get(this.lockKey, lockValue));
        }
        return result == 1;
    }

    /**
     * No timeout: it keeps polling for as long as another holder keeps the key alive.
     */
    public boolean lockBlock() {
        while (true) {
            if (this.lock()) {
                return true;
            }
            //否则循环等待，直到获取到锁
            this.sleep(100, 50000);
        }
    }

    /**
     * 解锁
     *
     * @return
     */
    public boolean unlock() {
        // 0 means this value holds no field (never locked, or the key expired). Otherwise the
        // count drops by one: locked twice gives 2, the first unlock leaves 1 and resets the TTL,
        // the second reaches 0 and deletes the key.
        List<String>                   keys         = new ArrayList<>();
        keys.add(lockKey);
        final DefaultRedisScript<Long> redisScript  = new DefaultRedisScript<>();
        redisScript.setScriptText(UNLOCK_LUA);
        redisScript.setResultType(Long.class);
        final Long                     result       = stringRedisTemplate.execute(redisScript, keys, lockValue, expireTime + "");
        // After a full release the key is gone, so the logged field value is null.
        if(result == 1){
            log.debug("分布式锁-解锁:" + this.lockKey + " " +stringRedisTemplate.opsForHash().get(this.lockKey, lockValue));
        }
        return result == 1;
    }


    /**
     * Supplies the random nanosecond part of each sleep so that competing pollers spread out.
     */
    final Random random = new Random();

    /**
     * sleep等待,发生InterruptedException异常则恢复线程中断标志
     *
     * @param millis
     * @param nanos
     */
    private void sleep(long millis, int nanos) {
        try {
            // Adds 0 to 49999 ns to the millisecond sleep; an interrupt is logged and the
            // interrupt flag restored, and the calling loop keeps polling.
            Thread.sleep(millis, random.nextInt(nanos));
        } catch (InterruptedException ie) {
            log.debug("获取分布式锁休眠被中断：",ie);
            Thread.currentThread().interrupt();
        }
    }

    public static final String LOCK_LUA  ;

    public static final  String UNLOCK_LUA;

    // Lua脚本
    static {
        /*同个客户端可以重入*/
        StringBuilder sb = new StringBuilder();
        // Key absent: create this holder's field with count 1 and set the TTL.
        sb.append("if redis.call('exists',KEYS[1]) == 0 ");
        sb.append("then ");
        sb.append("    redis.call('hincrby' ,KEYS[1] ,ARGV[1] ,1) ");
        sb.append("    redis.call('expire' ,KEYS[1] ,ARGV[2]) ");
        sb.append("    return 1 ");
        sb.append("end ");
        // Key present and the field is ours: increment and refresh the TTL, which is shared by the
        // whole hash; any other holder falls through to return 0.
        sb.append("if redis.call('hexists',KEYS[1], ARGV[1]) == 1 ");
        sb.append("then ");
        sb.append("    redis.call('hincrby' ,KEYS[1] ,ARGV[1] ,1) ");
        sb.append("    redis.call('expire' ,KEYS[1] ,ARGV[2]) ");
        sb.append("    return 1 ");
        sb.append("end ");
        sb.append("return 0 ");
        LOCK_LUA  = sb.toString();

        sb = new StringBuilder();
        sb.append("if redis.call('hexists',KEYS[1], ARGV[1]) == 0 then ");
        sb.append("return 0 ");
        sb.append("end ");
        // HINCRBY returns the new count, so a value above 0 means nested holds remain.
        sb.append("if redis.call('hincrby' ,KEYS[1] ,ARGV[1] ,-1) > 0 then ");
        sb.append("    redis.call('expire' ,KEYS[1] ,ARGV[2]) ");
        sb.append("else ");
        sb.append("    redis.call('del' ,KEYS[1])");
        sb.append("end ");
        sb.append("return 1 ");
        UNLOCK_LUA = sb.toString();
    }
}
