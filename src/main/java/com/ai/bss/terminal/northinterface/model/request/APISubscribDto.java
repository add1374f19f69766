/*
 * Lombok request bean that mirrors APISubscriber's fields as strings, with parameters left as a
 * plain Object.
 */
package com.ai.bss.terminal.northinterface.model.request;

import lombok.Data;

@Data
public class APISubscribDto {

    private String subscriberId;
    private String targetValue;
    private String subscribeTarget;
    private String customerId;
    private Object parameters;
    private String subscriberDataType;
    private String subscribeType;
    private String apiName;
}
