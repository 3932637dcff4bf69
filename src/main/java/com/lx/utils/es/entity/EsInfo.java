/*
 * One log message together with the Elasticsearch hosts, credentials, index and type it is written
 * to.
 */
package com.lx.utils.es.entity;

import lombok.Data;

/**
 * 一条待写入ES的日志及其目标
 */
@Data
public class EsInfo {

    private String esHosts;
    private String username;
    private String password;
    private String index;
    private String type;
    private RunLogMessage msg;
}
