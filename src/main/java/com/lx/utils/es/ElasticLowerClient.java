/*
 * Wraps an Elasticsearch low-level RestClient, cached per hosts and username so repeated lookups
 * share one client. insertList sends log messages through the bulk API and turns a response
 * flagged with errors into a RuntimeException. query posts a search body and returns the raw
 * response text. Both go through perform, which rethrows I/O failures unchecked.
 */
package com.lx.utils.es;

import com.lx.util.LX;
import com.lx.utils.es.entity.RunLogMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

/**
 * ES低级客户端, 每组 hosts 与用户一个实例
 */
public class ElasticLowerClient {

    /**
     * The key is hosts, then '|', then username. The password is not part of it, so a later call
     * with another password gets the client built with the first password.
     */
    private static final Map<String, ElasticLowerClient> CLIENTS = new ConcurrentHashMap<>();

    private final RestClient restClient;

    private ElasticLowerClient(String hosts, String username, String password) {
        RestClientBuilder builder = RestClient.builder(Arrays.stream(hosts.split(","))
                .map(host -> HttpHost.create(host.trim())).toArray(HttpHost[]::new));
        // Basic credentials are attached only when a username is given; otherwise requests go
        // without authentication.
        if (LX.isNotEmpty(username)) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            builder.setHttpClientConfigCallback(client -> client.setDefaultCredentialsProvider(credentials));
        }
        restClient = builder.build();
    }

    public static ElasticLowerClient getInstance(String hosts, String username, String password) {
        return CLIENTS.computeIfAbsent(hosts + "|" + username, k -> new ElasticLowerClient(hosts, username, password));
    }

    public void insertList(List<RunLogMessage> list, String index, String type) {
        // Every document gets the same action line, {"index":{}} or, when a type is given,
        // {"index":{"_type":type}}. The target index comes from the URL.
        String action = LX.toJSONString(Collections.singletonMap("index",
                LX.isEmpty(type) ? Collections.emptyMap() : Collections.singletonMap("_type", type)));
        StringBuilder body = new StringBuilder();
        for (RunLogMessage message : list) {
            // A bulk body is newline-delimited JSON and must end with a newline, which the
            // trailing append supplies.
            body.append(action).append('\n').append(LX.toJSONString(message)).append('\n');
        }
        Request request = new Request("POST", "/" + index + "/_bulk");
        request.setJsonEntity(body.toString());
        String answer = perform(request);
        // A bulk call can succeed as a whole while single items fail, so the top-level errors flag
        // is checked.
        LX.exMsg(Boolean.TRUE.equals(LX.toMap(answer).get("errors")), "日志写入ES失败:" + answer);
    }

    /**
     * size and from become URL parameters only when non-empty. Without queryStr the search is sent
     * with no body.
     */
    public String query(String queryStr, String index, String size, String from) {
        Request request = new Request("POST", "/" + index + "/_search");
        if (LX.isNotEmpty(size)) {
            request.addParameter("size", size);
        }
        if (LX.isNotEmpty(from)) {
            request.addParameter("from", from);
        }
        if (LX.isNotEmpty(queryStr)) {
            request.setJsonEntity(queryStr);
        }
        return perform(request);
    }

    private String perform(Request request) {
        try {
            // An error status makes performRequest throw ResponseException, which is an
            // IOException, so it also surfaces as a RuntimeException with its message.
            return EntityUtils.toString(restClient.performRequest(request).getEntity());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
