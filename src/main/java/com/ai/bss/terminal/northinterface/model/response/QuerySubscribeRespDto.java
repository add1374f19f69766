/*
 * Lombok bean describing one subscription: target, API, type, data type, callback url and params,
 * status and creation time, with statusStr and apiNameStr kept beside status and apiName.
 */
package com.ai.bss.terminal.northinterface.model.response;

import lombok.Data;

import java.sql.Timestamp;

@Data
public class QuerySubscribeRespDto {

    private Long subscribeId;
    private String targetValue;
    private String subscribeTarget;
    private String apiName;
    private String subscribeType;
    private String subscribeDataType;
    private Timestamp createDate;
    private String url;
    private String params;
    private String status;
    private String specName;
    private String statusStr;
    private String apiNameStr;
}
