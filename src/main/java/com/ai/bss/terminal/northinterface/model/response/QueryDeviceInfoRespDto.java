/*
 * Adds device identity, IMEI and both status strings to the property-status bean; callSuper = true
 * makes the generated equals and hashCode also compare the inherited lists.
 */
package com.ai.bss.terminal.northinterface.model.response;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class QueryDeviceInfoRespDto extends QueryDevicePropertyStatusRespDto {

    private String imei;
    private String resStatus;
    private String mgmtStatus;
    private String terminalSN;
    private String deviceName;
    private String deviceId;
    private String productId;
    private String productName;
}
