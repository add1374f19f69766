/*
 * Lombok bean of data point fields, with resourceIds covering several devices and eventTime held
 * as a Long rather than a Timestamp.
 */
package com.ai.bss.terminal.event.dto;

import lombok.Data;

import java.util.List;

@Data
public class TerminalDataPointDto {

    private Long resourceId;
    private List<Long> resourceIds;
    private Long resourceSpecId;
    private Long eventSpecId;
    private Long messageTypeId;
    private Long eventTime;
    private Long terminalEventId;
}
