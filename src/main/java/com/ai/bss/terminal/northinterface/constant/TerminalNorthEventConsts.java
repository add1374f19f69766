/*
 * Holds the four message-type ids that the event endpoints write into queries to select info,
 * alarm, fault or status events.
 */
package com.ai.bss.terminal.northinterface.constant;

public class TerminalNorthEventConsts {

    public static final Long MESSAGETYPE_INFO = 57700000031L;
    public static final Long MESSAGETYPE_ALARM = 57700000032L;
    public static final Long MESSAGETYPE_FAULT = 57700000033L;
    public static final Long MESSAGETYPE_STATUS = 57700000554L;

}
