/*
 * Lombok bean naming a message event by topic, type and id.
 */
package com.ai.bss.terminal.northinterface.model;

import lombok.Data;

@Data
public class MessageEvent {

    private String messageEventTopic;
    private String messageEventType;
    private String messageEventId;
}
