/*
 * A servlet filter around each request it is mapped to. It sets CORS headers, answers OPTIONS
 * preflights with 204, and records the trace id and firm id in OS. For paths that are not exempt,
 * it reads the body once, logs it, and for POST and PUT can verify a signed JSON envelope and
 * replace the body with its Base64-decoded data field. Controllers get a WrappedHttpServletRequest
 * that replays the chosen bytes, and they write into a ResponseWrapper buffer that the filter logs
 * and then copies to the real response. Exceptions become a JSON Result with code 20001, and the
 * finally block clears MDC, OS and PageHelper state for the thread.
 */
package com.lx.utils.web;

import com.github.pagehelper.PageHelper;
import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class SecurityFilter implements Filter {
    private Logger                     log          = LoggerFactory.getLogger(SecurityFilter.class);
    /**
     * Methods whose body is logged as text and may need a signature.
     */
    private static final List<String>  POST_METHOD  = Arrays.asList("POST", "PUT");
    /**
     * Checked with contains, so "application/json;charset=UTF-8" also counts as JSON.
     */
    public static final String         APPLICATION_JSON = "application/json";
    private AuthUtil                   authUtil;

    public SecurityFilter(AuthUtil authUtil) {
        this.authUtil = authUtil;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
        HttpServletRequest  request   = (HttpServletRequest) servletRequest;
        HttpServletResponse response  = (HttpServletResponse) servletResponse;
        final long          startTime = System.currentTimeMillis();
        String              url       = request.getServletPath();
        try {
            // Echoes the caller's Origin instead of a wildcard, because browsers reject a wildcard
            // origin on credentialed requests.
            response.setHeader("Access-Control-Allow-Origin", request.getHeader("origin"));
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS");
            response.setHeader("Access-Control-Max-Age", "86400");
            response.setHeader("Access-Control-Allow-Headers", "*");

            // Preflights end here, before the trace id is set and without calling the chain.
            if (HttpMethod.OPTIONS.toString().equals(request.getMethod())) {
                response.setStatus(HttpStatus.NO_CONTENT.value());
                return;
            }

            // Paired with OS.remove() in the finally block, which also runs on the early returns.
            OS.setLogTraceId();
            OS.setFirmId(request.getHeader(DefaultBaseConstant.FIRM_ID));

            String notAuthAndEncryption = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTHANDENCRYPTION);
            // Because && binds tighter than ||, the built-in default URL pattern exempts paths
            // even when the property is empty. Exempt paths get the raw request and response: no
            // body logging, no signature check, no response capture.
            if(LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption) ||
                    url.matches(DefaultBaseConstant.DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URL)){
                filterChain.doFilter(request, response);
                return;
            }

            // Used here only for logging.
            UserInfo userInfo = authUtil.getUserInfo(request);
            WrappedHttpServletRequest wrappedHttpServletRequest;
            // Reads the original stream to the end, so every later reader must use the wrapper's
            // replayed bytes.
            byte[]         requestBody = LX.inputStreamToByteArray(request.getInputStream());
            // 日志中不输出令牌原文
            String authorizationLog = request.getHeader(DefaultBaseConstant.AUTHORIZATION) == null ? null : "******";
            if (POST_METHOD.contains(request.getMethod().toUpperCase())) {
                String dataJson = new String(requestBody, StandardCharsets.UTF_8);
                // Bodies longer than 5000 characters are replaced by a marker in the log.
                log.info("url==>{} [用户信息:{} ][firmId:{} Authorization:{}] POST接口参数:{}", url, LX.toJSONString(userInfo), request.getHeader(DefaultBaseConstant.FIRM_ID), authorizationLog, dataJson.length() > 5000 ? "body参数过长" : dataJson);
                String notEncryption = OS.getProperty(DefaultBaseConstant.SERVER_NOT_ENCRYPTION);
                // Paths excluded from encryption keep their raw body even for POST and PUT.
                if(url.matches(DefaultBaseConstant.DEFAULT_SERVER_NOT_ENCRYPTION_URL) || (LX.isNotEmpty(notEncryption) && url.matches(notEncryption))){
                    wrappedHttpServletRequest = new WrappedHttpServletRequest(request , requestBody);
                }else {
                    // Signature checking is on by default because the property defaults to YES;
                    // any other value lets the raw body through.
                    if(  DefaultBaseConstant.Boolean.YES.equals(OS.getProperty(DefaultBaseConstant.SERVEANR_ENCRYPTION_AUTHENTICATION, DefaultBaseConstant.Boolean.YES))){
                        // The decoded data field, not the envelope, becomes the body that
                        // controllers read.
                        wrappedHttpServletRequest = new WrappedHttpServletRequest(request, checkSign(request, dataJson));
                    }else {
                        wrappedHttpServletRequest = new WrappedHttpServletRequest(request , requestBody);
                    }
                }
            } else {
                // Non-POST requests log their parameter map; the body bytes, usually empty, are
                // still replayed.
                String paraStr = LX.toJSONString(request.getParameterMap());
                log.info("url==>{} [用户信息:{}][firmId:{} Authorization:{}] [url参数:{} ]", url,  LX.toJSONString(userInfo), request.getHeader(DefaultBaseConstant.FIRM_ID), authorizationLog, paraStr.length() > 5000 ? "参数过长" : paraStr);
                wrappedHttpServletRequest = new WrappedHttpServletRequest(request, requestBody);
            }
            // Only bytes written through getOutputStream are buffered, since getWriter is not
            // overridden; writer output goes straight to the real response and is neither logged
            // nor copied here.
            ResponseWrapper wrapperResponse = new ResponseWrapper(response);
            filterChain.doFilter(wrappedHttpServletRequest, wrapperResponse);
            // Nothing reaches the client from the buffer until it is copied out below.
            byte[] content = wrapperResponse.getContent();
            if (content.length > 0) {
                String contentType = wrapperResponse.getContentType();
                if (contentType != null && contentType.contains(APPLICATION_JSON)) {
                    String outBody = new String(content, "UTF-8");
                    // JSON responses are logged, truncated to their first 5000 characters.
                    if (outBody != null && outBody.length() > 5000) {
                        log.info("响应参数:{}", outBody.substring(0, 5000));
                    } else {
                        log.info("响应参数:{}", outBody);
                    }
                }
                // An empty buffer is never written, so the output stream is opened only when there
                // is content.
                ServletOutputStream out = response.getOutputStream();
                out.write(content);
                out.flush();
            }
            final long interval = System.currentTimeMillis() - startTime;
            // Requests slower than 3000 ms get a warning message, still at info level.
            if(interval > 3000){
                log.info("url==>{} ,请求完成警告,耗时  {}  毫秒", url, interval);
            }else {
                log.info("url==>{} ,请求完成,耗时  {}  毫秒", url, interval);
            }
        } catch (Exception e) {
            log.error("过滤器错误:", e);
            // The cause's message is preferred, so a wrapped exception reports its underlying
            // reason.
            setReturnInfo(response, new Result<>(20001, e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
        } finally {
            // Runs for every path, including return statements inside try, so a pooled thread does
            // not carry these values into its next request.
            MDC.remove("requestId");
            OS.remove();
            PageHelper.clearPage();
        }
    }


    private void setReturnInfo(HttpServletResponse response, Result info) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(LX.toJSONString(info));
        } catch (Exception e) {
            log.error("过滤器拦截失败!", e);
        }
    }
    /**
     * Dev mode with an Authorization header of "0" skips the signature check entirely.
     */
    private boolean isDev(HttpServletRequest request){
        return OS.isDev() && "0".equals(request.getHeader(DefaultBaseConstant.AUTHORIZATION));
    }
    @Override
    public void destroy() {
    }

    /**
     * Keeps one value per header name, the first one, since getHeader returns only the first
     * value.
     */
    private Map<String, String> getHeadersInfo(HttpServletRequest request) {
        Map<String, String> map           = new HashMap<String, String>();
        Enumeration<String> headerNames   = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String key = headerNames.nextElement();
            String value = request.getHeader(key);
            map.put(key, value);
        }
        return map;
    }


    /**
     * Expects a JSON object carrying timestamp, nonce, sign and data, and returns the decoded data
     * bytes; failures throw through LX.exObj and LX.exMsg, and doFilter turns them into a 20001
     * result.
     */
    private byte[] checkSign(HttpServletRequest request, String dataJson) throws Exception {
        if (isDev(request)) return dataJson.getBytes(StandardCharsets.UTF_8);
        LX.exObj( dataJson ,"签名验证失败,没有入参");
        if(!dataJson.startsWith("{")){
            LX.exMsg("POST参数需要加密时 body消息需要是json对象形式!");
        }
        Var map = LX.toMap(dataJson);
        String timestamp = map.getStr("timestamp");
        LX.exObj(timestamp , "timestamp不能为空!");
        // Milliseconds are divided by 60000 using integer division, so a gap of 15 min 59 s gives
        // 15 and is accepted, while 16 min gives 16 and is rejected; a non-numeric timestamp
        // throws NumberFormatException.
        LX.exMsg(Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) / (1000 * 60) > 15 , "时间大于15分钟,不能调用接口");
        String nonce = map.getStr("nonce");
        LX.exObj(nonce , "nonce不能为空!");

        // Added before signing, so the signature also covers the caller's Authorization token.
        map.put("token", request.getHeader(DefaultBaseConstant.AUTHORIZATION));
        String sign = map.getStr("sign").toUpperCase();
        LX.exMsg( !sign.equals(LX.md5( LX.createLinkString(map) ).toUpperCase()), "方法签名认证失败!");
        // The nonce is recorded only after the signature matches. Its 32-minute TTL covers the
        // whole accepted window of just under 16 minutes on either side of now, so a replay with
        // any still-valid timestamp finds the nonce.
        Boolean firstUse = OS.getBean(StringRedisTemplate.class).opsForValue().setIfAbsent("nonce:" + nonce, timestamp, 32, TimeUnit.MINUTES);
        LX.exMsg(!Boolean.TRUE.equals(firstUse), "nonce已使用,不能重复调用接口");

        //解析data
        return parseData(map.getStr("data"), request);
    }

    private byte[] parseData(String data, HttpServletRequest request){
        // An empty data field yields null, which the wrapper turns into an empty body.
        if (LX.isEmpty(data)) return null;
        byte[] reqBodyBytes = LX.base64Decode(data);
        log.info("url==>{} 实际请求参数:{}", request.getServletPath(),  reqBodyBytes.length > 5000 ? "参数过长" : new String(reqBodyBytes, StandardCharsets.UTF_8));
        return reqBodyBytes;
    }


    /**
     * Lets the body be read downstream after the filter has consumed the original stream.
     */
    class WrappedHttpServletRequest extends HttpServletRequestWrapper {

        private            byte[]     bytes;
        private WrappedServletInputStream wrappedServletInputStream;

        public WrappedHttpServletRequest(HttpServletRequest request, byte[] bytes) throws IOException {
            super(request);
            // A null body becomes an empty array, so readers get immediate end-of-stream instead
            // of failing.
            if (bytes == null) {
                bytes = new byte[0];
            }
            this.bytes = bytes;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            this.wrappedServletInputStream = new WrappedServletInputStream(byteArrayInputStream);
            // Replaces the stream just created with a fresh one over the same bytes; called later,
            // it rewinds the body for another read.
            reWriteInputStream(bytes);
        }

        public void reWriteInputStream(byte[] bytes) {
            this.wrappedServletInputStream.setStream(new ByteArrayInputStream(bytes != null ? bytes : new byte[0]));
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            return this.wrappedServletInputStream;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            // Always decodes as UTF-8, while getRequestParams uses the request's declared
            // encoding.
            return new BufferedReader(new InputStreamReader(this.wrappedServletInputStream, StandardCharsets.UTF_8));
        }

        public String getRequestParams() throws IOException {
            return new String(bytes, this.getCharacterEncoding());
        }

        private class WrappedServletInputStream extends ServletInputStream {

            private InputStream stream;

            public void setStream(InputStream stream) {
                this.stream = stream;
            }

            public WrappedServletInputStream(InputStream stream) {
                this.stream = stream;
            }

            @Override
            public int read() throws IOException {
                return stream.read();
            }

            /**
             * Reports finished and ready regardless of the bytes left, and setReadListener ignores
             * its listener, so only blocking reads are supported.
             */
            @Override
            public boolean isFinished() {
                return true;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }
        }
    }

    /**
     * Holds the whole response body in memory until the filter copies it out.
     */
    class ResponseWrapper extends HttpServletResponseWrapper {
        private ByteArrayOutputStream buffer;
        private ServletOutputStream out;

        public ResponseWrapper(HttpServletResponse httpServletResponse) {
            super(httpServletResponse);
            buffer = new ByteArrayOutputStream();
            out = new WrapperOutputStream(buffer);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            return out;
        }

        /**
         * Flushes only the in-memory stream, so a controller's flush does not commit the real
         * response.
         */
        @Override
        public void flushBuffer() throws IOException {
            if (out != null) {
                out.flush();
            }
        }

        /**
         * Returns a copy of the bytes written so far.
         */
        public byte[] getContent() throws IOException {
            flushBuffer();
            return buffer.toByteArray();
        }

        class WrapperOutputStream extends ServletOutputStream {
            private ByteArrayOutputStream bos;

            public WrapperOutputStream(ByteArrayOutputStream bos) {
                this.bos = bos;
            }

            /**
             * Bulk writes inherited from OutputStream go through this method one byte at a time
             * into the buffer.
             */
            @Override
            public void write(int b) throws IOException {
                bos.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        }
    }

}
