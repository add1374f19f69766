/*
 * Lombok bean for one message of a device: its time, value, type and topic.
 */
package com.ai.bss.terminal.northinterface.model.response;

import lombok.Data;

@Data
public class QueryDeviceServiceDataRespDto {

    private String time;
    private String value;
    private String messageType;
    private String messageTopic;
    private String deviceId;
}
