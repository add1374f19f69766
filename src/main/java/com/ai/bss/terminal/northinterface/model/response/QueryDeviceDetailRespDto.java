/*
 * Lombok @Data bean for one device's full detail: product, identity, secret, activation time, both
 * statuses, serial number, remarks and position, all as strings, plus the characteristic, command
 * and event lists. Lombok generates the getters, setters, equals, hashCode and toString from these
 * fields.
 */
package com.ai.bss.terminal.northinterface.model.response;

import com.ai.bss.terminal.northinterface.model.Characteristic;
import com.ai.bss.terminal.northinterface.model.MessageCommand;
import com.ai.bss.terminal.northinterface.model.MessageEvent;
import lombok.Data;

import java.util.List;

@Data
public class QueryDeviceDetailRespDto {

    private String productId;
    private String productName;
    private String deviceId;
    private String deviceName;
    private String deviceSecret;
    private String activeTime;
    private String mgmtStatus;
    private String resStatus;
    private String terminalSN;
    private String remarks;
    private String longitude;
    private String latitude;
    private List<Characteristic> characteristic;
    private List<MessageCommand> messageCommand;
    private List<MessageEvent> messageEvent;
}
