/*
 * A Spring MVC interceptor that looks up the caller's user info, stores it with OS.setUserInfo,
 * and decides whether the target controller method may run. The @Auth rules on the method, or else
 * on its class, are applied first: IP whitelist, allowed user type and per-user call frequency,
 * and any failure rejects the request. A valid system-call header then admits the request. Without
 * a logged-in user, a sequence of exemptions (a configured path pattern, a dev header, @Auth with
 * value false, a second path pattern) can admit it; otherwise a login-expired result is written.
 * Each rejection writes a JSON Result body and returns false.
 */
package com.lx.utils.web;

import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;
import com.lx.utils.constant.DefaultResult;
import com.lx.utils.web.annotation.Auth;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 *
 * http 拦截器
 */
public class DefaultSecurityInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(DefaultSecurityInterceptor.class);


    /**
     * Field injection, so this interceptor only gets AuthUtil when Spring creates or autowires it.
     */
    @Autowired
    private AuthUtil authUtil;


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Handlers that are not controller methods pass at once, before any user lookup or
        // OS.setUserInfo call.
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }

        String   url    = request.getServletPath();
        UserInfo userInfo = authUtil.getUserInfo(request);
        // Stored even when empty, so code further down the request can read the result of the
        // lookup either way.
        OS.setUserInfo(userInfo);

        HandlerMethod handlerMethod   = (HandlerMethod) handler;
        // The method-level annotation wins outright and the class-level one is used only when the
        // method has none; the two are not merged.
        Auth          auth            = Optional.ofNullable(handlerMethod.getMethod().getAnnotation(Auth.class)).orElse(handlerMethod.getMethod().getDeclaringClass().getAnnotation(Auth.class));
        //判断权限相关
        if (auth != null &&  !checkAuth(auth , userInfo, url, request, response)) {
            // checkAuth has already written its JSON body. It runs before the login check, so the
            // IP whitelist applies to anonymous callers too.
            return false;
        }

        //判断系统相关接口请求
        if (isSysMethod(request , auth)) {
            // A valid system header skips every login requirement below.
            return true;
        }


        if (LX.isEmpty(userInfo)) {
            String notAuthPattern = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTH);
            // String.matches needs the whole servlet path to match the configured regex, not just
            // part of it.
            if(LX.isNotEmpty(notAuthPattern) && url.matches(notAuthPattern)){
                return true;
            }
            // In the dev environment, an Authorization header of exactly "0" stands in for a
            // login.
            if (isDev(request)) {
                return true;
            }
            // @Auth with value false marks an endpoint that does not require a login.
            if (auth != null && !auth.value()) {
                return true;
            }
            String notAuthAndEncryption = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTHANDENCRYPTION);
            if(LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption)){
                return true;
            }

            //用户未登陆则返回登陆超时  请检查是否已经登陆或者没有配置免登陆路径
            log.warn("请重新登录! 请检查是否使用 AuthUtil.createToken 创建用户登录信息!");
            // Only the JSON body signals the failure; the HTTP status is not changed here.
            setReturnInfo(response, DefaultResult.TOKERPAST.getResult());
            return false;
        }
        // A logged-in user who passed checkAuth is admitted.
        return true;
    }


    /**
     * 系统调用
     *
     * @param request
     * @return
     */
    private boolean isSysMethod(HttpServletRequest request, Auth auth) {
        // Only methods whose @Auth sets isSysMethod are checked. The expected header is the DES
        // encryption of the server user key (or its default) followed by the current two-digit
        // month, so the accepted value changes each month.
        if (auth != null && auth.isSysMethod()) {
            try {
                String key = request.getHeader(DefaultBaseConstant.SYS_AUTHORIZATION);
                String dkey = LX.desEncrypt(OS.getProperty(DefaultBaseConstant.SERVER_USER_KEY, DefaultBaseConstant.DEFAULT_SERVER_USER_KEY) + LX.getDate("MM") , "CHANGEME");
                // A missing header gives null, and equals then returns false.
                return dkey.equals(key);
            } catch (Exception e) {
                // Any encryption or configuration failure counts as not a system call.
                log.error("判断系统接口登录异常:", e);
                return false;
            }
        }
        return false;
    }


    /**
     * Returns false only after writing the matching error body. The IP rule runs for everyone; the
     * user-type and call-count rules run only when userInfo is not empty.
     */
    private boolean checkAuth(Auth auth,  UserInfo userInfo,  String url , HttpServletRequest request, HttpServletResponse response) throws InstantiationException, IllegalAccessException {
        //判断IP白名单
        if(LX.isNotEmpty(auth.ipWhiteListRegexApplicationKey())){
            String ip = OS.getIp(request);
            String ipWhiteList = OS.getProperty(auth.ipWhiteListRegexApplicationKey());
            if(LX.isEmpty(ip) || LX.isEmpty(ipWhiteList) || !ip.matches(ipWhiteList)){
                log.info("ip:{}, 接口IP注解配置:{}, 实际配置:{}" , ip , auth.ipWhiteListRegexApplicationKey() , ipWhiteList);
                // 提示
                setReturnInfo(response, DefaultResult.IP_LIMIT.setMessage("调用IP异常:"+ip));
                return false;
            }
        }

        // 判断用户类型
        if (LX.isNotEmpty(userInfo)){
            // A user with no user type is rejected whenever the annotation sets a type regex.
            if(LX.isNotEmpty(auth.allowUserTypeRegex())){
                // 判断接口权限
                if (LX.isEmpty(userInfo.getUserType()) ||
                        !userInfo.getUserType().matches(auth.allowUserTypeRegex())){
                    log.info("用户信息:{}, 接口注解配置:{}" , userInfo , auth.allowUserTypeRegex());
                    // 提示
                    setReturnInfo(response, DefaultResult.ACCESSERROR.getResult());
                    return false;
                }
            }

            //判断调用次数
            if(LX.isNotEmpty(auth.callNumberByUser())){
                // The key joins the user id and the servlet path, so each user has a separate
                // limit for each path.
                if(!OS.allowAccessByCallFrequency(userInfo.getUserId()+":"+url, auth.callNumberByUser())){
                    setReturnInfo(response, DefaultResult.CALL_LIMIT.setMessage("调用次数超过限制:" + auth.callNumberByUser()));
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }

    /**
     * Dev mode needs both the "dev" environment and the literal header value "0".
     */
    private boolean isDev(HttpServletRequest request){
        return "dev".equals(OS.getEnv()) && "0".equals(request.getHeader(DefaultBaseConstant.AUTHORIZATION));
    }


    /**
     * Write failures are only logged, and the caller still returns its own result.
     */
    private void setReturnInfo(HttpServletResponse response, Result info) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(LX.toJSONString(info));
        } catch (Exception e) {
            log.error("过滤器拦截失败!", e);
        }
    }
}
