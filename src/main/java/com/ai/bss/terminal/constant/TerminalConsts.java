/*
 * Holds the shared constant custId as a static Long.
 */
package com.ai.bss.terminal.constant;

public class TerminalConsts {

    public static final Long custId = 1L;
}
