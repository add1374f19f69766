/*
 * Holds DEFAULT_IOTAPPTYPE, a Long of the same type as Terminal.iotAppTypeId.
 */
package com.ai.bss.terminal.northinterface.constant;

public class TerminalNorthInterfaceConsts {

    public static final Long DEFAULT_IOTAPPTYPE = 1L;
}
