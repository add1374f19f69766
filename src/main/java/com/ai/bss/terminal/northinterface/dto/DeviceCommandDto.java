/*
 * Lombok bean for a device command: device, content, topic and customer, all strings.
 */
package com.ai.bss.terminal.northinterface.dto;

import lombok.Data;

@Data
public class DeviceCommandDto {

    private String deviceId;
    private String commandConnet;
    private String topic;
    private String customerId;
}
