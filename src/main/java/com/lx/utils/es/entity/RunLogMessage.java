/*
 * One log record, serialised by Jackson as the document body of a bulk insert.
 */
package com.lx.utils.es.entity;

import lombok.Data;

@Data
public class RunLogMessage {

    private String traceId;
    private String logLevel;
    private String className;
    private String content;
    private String dtTime;
}
