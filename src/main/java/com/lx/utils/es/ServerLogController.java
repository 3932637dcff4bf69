/*
 * Exposes a GET endpoint, hidden from Swagger and marked as a system method through @Auth, that
 * forwards a query string, index, size and offset to ElasticLowerClient and wraps whatever it
 * returns in Result.ok.
 */
package com.lx.utils.es;

import com.lx.entity.Result;
import com.lx.utils.OS;
import com.lx.utils.web.annotation.Auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
@RequestMapping("/serverlog")
public class ServerLogController {

    private static final Logger log = LoggerFactory.getLogger(ServerLogController.class);

    @GetMapping("/query")
    @Auth(isSysMethod = true)
    public Result<String> query(String queryStr, String index, String size, String from) {
        // Username and password fall back to empty strings when unset, while es.esHosts has no
        // default.
        return Result.ok(ElasticLowerClient.getInstance(OS.getProperty("es.esHosts"),
                OS.getProperty("es.username", ""),
                OS.getProperty("es.password", "")).query(queryStr, index, size, from));
    }

}
