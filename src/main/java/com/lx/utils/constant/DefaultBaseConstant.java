/*
 * Constants shared across the library: keys for request attributes and headers, names of
 * configuration properties for authentication, encryption, login and token settings, and default
 * URL rules for paths excluded from those checks. The single-string defaults are regular
 * expressions and the array form holds Ant-style path patterns. The nested interfaces hold flag
 * values as strings, so flags stored as text are compared with equals rather than parsed.
 */
package com.lx.utils.constant;

public class DefaultBaseConstant {

    public static final String REQAUTHSTRING = "REQAUTHSTRING";

    public static final String USER_INFO = "USER_INFO";

    public static final String USER_ID = "USER_ID";
    public static final String AUTH_INFO = "AuthInfo";
    public static final String FIRM_ID = "firmId";
    public static final String VERSION = "version";
    public static final String CLIENT_TYPE = "clientType";
    public static final String CUSTOM_DB_INFO = "CUSTOM_DB_INFO";

    //是否启用认证设置
    public static final String SERVEANR_ENCRYPTION_AUTHENTICATION = "serveanr.encryptionAuthentication";
    //无需认证后缀
    public static final String SERVER_NOTAUTH = "server.notAuth.url.pattern";
    //不需要认证后缀
    public static final String SERVER_NOTAUTHANDENCRYPTION = "server.notAuthAndEncryption.url.pattern";

    //默认无需认证后缀
    public static final String DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URL =
            "^((.*/swagger-resources.*)|(.*/webjars/.*)|(.*/v2/.*)|(.*/doc.html.*)|(/error)|(.*/favicon.ico))$";

    //默认无需认证路径
    public static final String[] DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URLS = new String[]{
            "/swagger-resources/**"
            , "/webjars/**"
            , "/v2/**"
            , "/swagger-ui.html/**"
            , "/doc.html/**"
            , "/error"
            , "/favicon.ico"
    };
    //不需要加密，默认规则
    public static final String SERVER_NOT_ENCRYPTION = "server.notEncryption.url.pattern";
    /**
     * Matches any path that starts with /lxjob/, so "/lxjob/insertLxJobTask" matches while
     * "/api/lxjob/x" does not, since the pattern is anchored at the start.
     */
    public static final String DEFAULT_SERVER_NOT_ENCRYPTION_URL =
            "^((/lxjob/.*))$";

    //是否允许多端登录
    public static final String SERVER_AT_SAME_TIME_LOGIN = "server.atSameTimeLogin";

    //登陆超时时间
    public static final String SERVER_TOKEN_TIMEOUT_MINUTES = "server.token.timeout.minutes";
    //用户登陆加密
    public static final String SERVER_USER_KEY = "server.user.key";
    public static final String DEFAULT_SERVER_USER_KEY = "qqqq1111";

    //请求头认证key
    public static final String AUTHORIZATION = "Authorization";
    //系统请求头认证key
    public static final String SYS_AUTHORIZATION = "sysAuthorization";

    /**
     * Inside this class the simple name Boolean refers to this interface, not java.lang.Boolean,
     * and its values are the strings "true" and "false".
     */
    public interface Boolean {
        /**
         * 是
         */
        String YES = "true";
        /**
         * 否
         */
        String NO = "false";
    }

    /**
     * LXJob compares the isEnabled and isOpen columns with YES ("1") using equals, so any other
     * text, including null, counts as off.
     */
    public interface Enabled {
        /**
         * 是
         */
        String YES = "1";
        /**
         * 否
         */
        String NO = "0";
    }
}
