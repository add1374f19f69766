/*
 * Lombok bean that carries command content text under a snake_case property name.
 */
package com.ai.bss.terminal.command.dto;

import lombok.Data;

@Data
public class MsgDto {

    private String command_content;
}
