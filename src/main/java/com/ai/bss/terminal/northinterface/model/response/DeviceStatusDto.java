/*
 * Lombok-generated bean carrying a device's id, name and its two status strings.
 */
package com.ai.bss.terminal.northinterface.model.response;

import lombok.Data;

@Data
public class DeviceStatusDto {

    private String deviceId;
    private String deviceName;
    private String resStatus;
    private String mgmtStatus;
}
