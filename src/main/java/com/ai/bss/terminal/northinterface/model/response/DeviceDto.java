/*
 * Lombok response bean that describes a device: its product, credentials, identifiers, remarks,
 * coordinates, network address, customer and times. Every field is a string, so ids and times are
 * carried as text.
 */
package com.ai.bss.terminal.northinterface.model.response;

import lombok.Data;

@Data
public class DeviceDto {

    private String productId;
    private String productKey;
    private String deviceId;
    private String deviceName;
    private String deviceSecret;
    private String imei;
    private String checkCode;
    private String terminalSN;
    private String remarks;
    private String longitude;
    private String latitude;
    private String ip;
    private String port;
    private String customerId;
    private String createTime;
    private String modifiedTime;
}
