/*
 * Lombok bean holding the characteristic, command and event lists; QueryDeviceInfoRespDto extends
 * it with device identity and status fields.
 */
package com.ai.bss.terminal.northinterface.model.response;

import com.ai.bss.terminal.northinterface.model.Characteristic;
import com.ai.bss.terminal.northinterface.model.MessageCommand;
import com.ai.bss.terminal.northinterface.model.MessageEvent;
import lombok.Data;

import java.util.List;

@Data
public class QueryDevicePropertyStatusRespDto {

    private List<Characteristic> characteristic;
    private List<MessageCommand> messageCommand;
    private List<MessageEvent> messageEvent;
}
