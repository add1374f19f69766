/*
 * Lombok bean carrying the three login form fields as strings.
 */
package com.ai.bss.terminal.northinterface.dto;

import lombok.Data;

@Data
public class LoginDto {

    private String userCode;
    private String passWord;
    private String vercode;
}
