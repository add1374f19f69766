/*
 * Lombok bean of session and user details, including the snake_case session_id field.
 */
package com.ai.bss.terminal.northinterface.dto;

import lombok.Data;

@Data
public class UspaInfoDto {

    private String session_id;
    private String sign;
    private String name;
    private String orgName;
    private String userCode;
}
