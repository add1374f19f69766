/*
 * Lombok bean naming a service command by topic, type and id.
 */
package com.ai.bss.terminal.northinterface.model;

import lombok.Data;

@Data
public class MessageCommand {

    private String serviceCommandTopic;
    private String serviceCommandType;
    private String serviceCommandId;
}
