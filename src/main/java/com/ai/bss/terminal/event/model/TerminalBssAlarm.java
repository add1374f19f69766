/*
 * Lombok bean for a business alarm that names the alarm, event spec, product, device and data
 * type.
 */
package com.ai.bss.terminal.event.model;

import lombok.Data;

@Data
public class TerminalBssAlarm {

    private String warnId;
    private Long eventSpecId;
    private Long resourceSpecId;
    private Long resourceId;
    private String subscriberDataType;
}
