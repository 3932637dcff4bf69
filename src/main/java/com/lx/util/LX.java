/*
 * Static helpers shared across the program: emptiness checks, JSON conversion through one shared
 * Jackson mapper, MD5 hashing, DES encryption, random ids, date strings, and the message-throwing
 * checks other code uses to reject input. Checked JSON errors are rethrown as RuntimeException, so
 * callers never declare them.
 */
package com.lx.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.entity.Var;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.springframework.util.DigestUtils;

public class LX {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Resolved once at class load. If the local host cannot be resolved, the loopback address is
     * used instead.
     */
    public static final String LOCALHOST_IP = localhostIp();

    private static String localhostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /**
     * n must be 0 to 32, because a dash-free UUID has 32 hex characters; a larger n makes
     * substring throw.
     */
    public static String uuid32(int n) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, n);
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other non-array object, such as a number or a Boolean, counts as non-empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static String getDate(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * The key must give at least 8 UTF-8 bytes for DESKeySpec, and only the first 8 are used. The
     * output is Base64 of ECB ciphertext, so equal data and key always give the same string.
     */
    public static String desEncrypt(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String toJSONString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses one JSON object into a Var. Malformed JSON or a non-object document surfaces as
     * RuntimeException.
     */
    public static Var toMap(String json) {
        try {
            return MAPPER.readValue(json, Var.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String md5(String str) {
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] base64Decode(String str) {
        return Base64.getDecoder().decode(str);
    }

    /**
     * Throws a RuntimeException carrying msg when isEmpty(obj) holds, so one call checks a
     * required value.
     */
    public static void exObj(Object obj, String msg) {
        exMsg(isEmpty(obj), msg);
    }

    public static void exMsg(String msg) {
        throw new RuntimeException(msg);
    }

    public static void exMsg(boolean flag, String msg) {
        if (flag) {
            exMsg(msg);
        }
    }

    /**
     * 按key排序拼接为 k1=v1&k2=v2 ,不含sign和空值
     */
    public static String createLinkString(Map<String, ?> params) {
        // The TreeMap sorts keys in natural String order, and a null key makes the copy throw. For
        // example, {timestamp=1, sign=y, nonce=, data=x} gives data=x&timestamp=1: sign is dropped
        // and the empty nonce is filtered out. Values are joined by toString with no URL encoding.
        return new TreeMap<>(params).entrySet().stream()
                .filter(e -> !"sign".equals(e.getKey()) && isNotEmpty(e.getValue()))
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }
}
