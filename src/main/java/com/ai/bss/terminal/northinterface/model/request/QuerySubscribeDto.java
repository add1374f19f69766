/*
 * Lombok bean of subscription query fields: type, topic, target, API name, url and status, all
 * strings.
 */
package com.ai.bss.terminal.northinterface.model.request;

import lombok.Data;

@Data
public class QuerySubscribeDto {

    private String subscribeType;
    private String topic;
    private String targetValue;
    private String subscribeTarget;
    private String apiName;
    private String url;
    private String status;
}
