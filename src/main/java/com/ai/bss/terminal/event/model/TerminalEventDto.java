/*
 * Lombok bean with a message type and either one device id or a list of them.
 */
package com.ai.bss.terminal.event.model;

import lombok.Data;

import java.util.List;

@Data
public class TerminalEventDto {

    private Long messageTypeId;
    private Long resourceId;
    private List<Long> resourceIds;
}
