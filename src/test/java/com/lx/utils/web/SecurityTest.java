/*
 * Drives the security filter and interceptor over HTTP. The tests cover CORS preflight, the
 * monthly system key, login tokens, and signed Base64-wrapped bodies with timestamp and nonce
 * checks. They also cover the @Auth rules on DemoController, turning body encryption off, and the
 * dev profile shortcut. Code 20000 means success, 20001 a refused body or signature, and 50014 to
 * 50017 the DefaultResult failures.
 */
package com.lx.utils.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lx.AppTest;
import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.constant.DefaultBaseConstant;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.DigestUtils;

class SecurityTest extends AppTest {

    private static final String JOBS = "/lxjob/queryLxJobTaskListPage";

    @Autowired
    private AuthUtil authUtil;

    @Autowired
    private ConfigurableEnvironment environment;

    private String login(String userType) {
        UserInfo user = new UserInfo();
        user.setUserId(LX.uuid32(8));
        user.setUserType(userType);
        // Stores a random user of the given type in Redis and returns its token, without going
        // through any login endpoint.
        return authUtil.createToken(user);
    }

    private static Map<String, Object> signed(String json, long timestamp, String token) {
        String nonce = LX.uuid32(16);
        String data = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        // The signing string lists the fields in sorted key order, matching createLinkString, and
        // adds token only when one is given. sign is the upper-case MD5 hex of this string. For
        // body {} with no token it is data=e30=&nonce=<nonce>&timestamp=<ms>.
        String link = "data=" + data + "&nonce=" + nonce + "&timestamp=" + timestamp + (token == null ? "" : "&token=" + token);
        Map<String, Object> body = new HashMap<>();
        body.put("timestamp", timestamp);
        body.put("nonce", nonce);
        body.put("data", data);
        body.put("sign", DigestUtils.md5DigestAsHex(link.getBytes(StandardCharsets.UTF_8)).toUpperCase());
        return body;
    }

    private int code(Var answer) {
        return (Integer) answer.get("code");
    }

    @Test
    void filterAnswersPreflightWithCorsHeaders() {
        ResponseEntity<String> answer = rest.exchange("/anything", HttpMethod.OPTIONS,
                new HttpEntity<>(headers("Origin", "http://app.test")), String.class);
        // The test expects a preflight to get 204 with the request's Origin echoed back.
        assertEquals(HttpStatus.NO_CONTENT, answer.getStatusCode());
        assertEquals("http://app.test", answer.getHeaders().getAccessControlAllowOrigin());
    }

    @Test
    void systemMethodsNeedThisMonthsKey() throws Exception {
        // Both a missing system header and a wrong one give 50014, the not-logged-in code.
        assertEquals(50014, code(call(HttpMethod.GET, JOBS, headers(), null)));
        assertEquals(20000, code(call(HttpMethod.GET, JOBS, sysHeaders(), null)));
        assertEquals(50014, code(call(HttpMethod.GET, JOBS, headers(DefaultBaseConstant.SYS_AUTHORIZATION, "wrong"), null)));
    }

    @Test
    void tokenLogsTheUserIn() {
        String token = login("user");
        Var answer = call(HttpMethod.GET, "/demo/user", headers("Authorization", token), null);
        assertEquals(20000, code(answer));
        assertEquals("user", ((Map<?, ?>) answer.get("data")).get("userType"));
        // An unknown token is treated the same as no login.
        assertEquals(50014, code(call(HttpMethod.GET, "/demo/user", headers("Authorization", "unknown"), null)));
    }

    @Test
    void signedBodyReachesTheHandlerDecoded() {
        String token = login("user");
        Var answer = call(HttpMethod.POST, "/demo/echo", headers("Authorization", token),
                signed("{\"name\":\"张三\"}", System.currentTimeMillis(), token));
        assertEquals(20000, code(answer));
        // The handler receives the decoded JSON, not the signed envelope.
        assertEquals(Map.of("name", "张三"), answer.get("data"));
    }

    @Test
    void badSignaturesAreRefused() {
        Map<String, Object> wrongSign = signed("{}", System.currentTimeMillis(), null);
        wrongSign.put("sign", "0123");
        Var answer = call(HttpMethod.POST, "/demo/echo", headers(), wrongSign);
        assertEquals(20001, code(answer));
        assertEquals("方法签名认证失败!", answer.get("message"));

        // Timestamps 16 minutes old and 17 minutes ahead are both refused, so the 15-minute window
        // applies in both directions.
        Map<String, Object> old = signed("{}", System.currentTimeMillis() - 16 * 60 * 1000, null);
        assertEquals("时间大于15分钟,不能调用接口", call(HttpMethod.POST, "/demo/echo", headers(), old).get("message"));
        Map<String, Object> future = signed("{}", System.currentTimeMillis() + 17 * 60 * 1000, null);
        assertEquals("时间大于15分钟,不能调用接口", call(HttpMethod.POST, "/demo/echo", headers(), future).get("message"));

        Map<String, Object> once = signed("{}", System.currentTimeMillis(), null);
        assertEquals(20000, code(call(HttpMethod.POST, "/demo/echo", headers(), once)));
        // Sending the same nonce again is refused with 20001, so each nonce is accepted once.
        assertEquals(20001, code(call(HttpMethod.POST, "/demo/echo", headers(), once)));

        Map<String, Object> noNonce = signed("{}", System.currentTimeMillis(), null);
        noNonce.remove("nonce");
        assertEquals("nonce不能为空!", call(HttpMethod.POST, "/demo/echo", headers(), noNonce).get("message"));
    }

    @Test
    void plainBodyPassesWhereEncryptionIsOff() {
        assertEquals(Map.of("a", 1), call(HttpMethod.POST, "/demo/plain", headers(), "{\"a\":1}").get("data"));
        // Here /demo/echo refuses an unsigned body, while /demo/plain accepts one. Adding a
        // property source at runtime then lets /demo/echo accept it, so the test expects the
        // encryption switch to be read on each request.
        assertEquals(20001, code(call(HttpMethod.POST, "/demo/echo", headers(), "{\"a\":1}")));
        environment.getPropertySources().addFirst(new MapPropertySource("encryptionOff",
                Map.of(DefaultBaseConstant.SERVEANR_ENCRYPTION_AUTHENTICATION, "false")));
        try {
            assertEquals(Map.of("a", 1), call(HttpMethod.POST, "/demo/echo", headers(), "{\"a\":1}").get("data"));
        } finally {
            // Removing the source in finally restores the default for the other tests sharing the
            // context.
            environment.getPropertySources().remove("encryptionOff");
        }
    }

    @Test
    void authRulesOnHandlers() {
        assertEquals(20000, code(call(HttpMethod.GET, "/demo/local", headers(), null)));
        assertEquals(50015, code(call(HttpMethod.GET, "/demo/office", headers(), null)));
        assertEquals(20000, code(call(HttpMethod.GET, "/demo/open", headers(), null)));

        assertEquals(50016, code(call(HttpMethod.GET, "/demo/admin", headers("Authorization", login("user")), null)));
        assertEquals(20000, code(call(HttpMethod.GET, "/demo/admin", headers("Authorization", login("admin")), null)));

        // A new token starts a new per-user counter, so two calls pass and the third gets 50017.
        String token = login("user");
        assertEquals(20000, code(call(HttpMethod.GET, "/demo/limited", headers("Authorization", token), null)));
        assertEquals(20000, code(call(HttpMethod.GET, "/demo/limited", headers("Authorization", token), null)));
        assertEquals(50017, code(call(HttpMethod.GET, "/demo/limited", headers("Authorization", token), null)));
    }

    @Test
    void devProfileTakesAuthorizationZeroWithoutLoginOrSign() {
        // Under the dev profile, token 0 passes login and an unsigned body reaches the handler.
        // Resetting to no active profiles in finally keeps other tests unaffected.
        environment.setActiveProfiles("dev");
        try {
            assertEquals(20000, code(call(HttpMethod.GET, "/demo/user", headers("Authorization", "0"), null)));
            assertEquals(Map.of("a", 1),
                    call(HttpMethod.POST, "/demo/echo", headers("Authorization", "0"), "{\"a\":1}").get("data"));
        } finally {
            environment.setActiveProfiles();
        }
    }
}
