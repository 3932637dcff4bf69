/*
 * Base for the integration tests. It starts the application on a random port and gives subclasses
 * a TestRestTemplate plus helpers. The helpers build JSON headers, sign system calls, send a
 * request and parse its JSON reply into a Var, and poll until a condition holds.
 */
package com.lx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.constant.DefaultBaseConstant;

import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * The example application on a random port, shared by the tests through one context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AppTest {

    @Autowired
    protected TestRestTemplate rest;

    protected static HttpHeaders headers(String... namesAndValues) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Arguments come in name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        return headers;
    }

    protected static HttpHeaders sysHeaders() throws Exception {
        // The system header carries the DES encryption of the default user key followed by the
        // current two-digit month, so the valid value changes each month.
        return headers(DefaultBaseConstant.SYS_AUTHORIZATION,
                LX.desEncrypt(DefaultBaseConstant.DEFAULT_SERVER_USER_KEY + LX.getDate("MM"), "CHANGEME"));
    }

    protected Var call(HttpMethod method, String url, HttpHeaders headers, Object body, Object... uriVariables) {
        return LX.toMap(rest.exchange(url, method, new HttpEntity<>(body, headers), String.class, uriVariables).getBody());
    }

    protected static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 100 ms until the condition holds or the deadline passes. It then checks once
        // more, so a success right at the deadline still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "not reached within " + millis + " ms");
    }
}
