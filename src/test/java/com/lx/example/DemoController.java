/*
 * Each handler is bound to one @Auth setting. It returns the thread's UserInfo or the request body
 * through Result.ok, so tests see what the security chain let through.
 */
package com.lx.example;

import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.utils.OS;
import com.lx.utils.web.annotation.Auth;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stands for a user's own controller: one handler for each @Auth rule.
 */
@RestController
@RequestMapping("/demo")
public class DemoController {

    @GetMapping({"/user", "/open"})
    public Result<UserInfo> user() {
        return Result.ok(OS.getUserInfo());
    }

    @Auth(false)
    @PostMapping({"/echo", "/plain"})
    public Result<Var> echo(@RequestBody Var body) {
        return Result.ok(body);
    }

    /**
     * The whitelist is named by property key. SecurityTest expects demo.localIps to admit the test
     * client and demo.officeIps to refuse it with 50015.
     */
    @Auth(value = false, ipWhiteListRegexApplicationKey = "demo.localIps")
    @GetMapping("/local")
    public Result<UserInfo> local() {
        return Result.ok();
    }

    @Auth(value = false, ipWhiteListRegexApplicationKey = "demo.officeIps")
    @GetMapping("/office")
    public Result<UserInfo> office() {
        return Result.ok();
    }

    @Auth(allowUserTypeRegex = "admin")
    @GetMapping("/admin")
    public Result<UserInfo> admin() {
        return Result.ok(OS.getUserInfo());
    }

    /**
     * The limit counts per user, so with one token the third call within a minute gets 50017.
     */
    @Auth(callNumberByUser = "2")
    @GetMapping("/limited")
    public Result<UserInfo> limited() {
        return Result.ok(OS.getUserInfo());
    }
}
