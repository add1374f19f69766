/*
 * Lombok bean for one characteristic reading: name, code, value, unit and time, all strings.
 */
package com.ai.bss.terminal.northinterface.model;

import lombok.Data;

@Data
public class Characteristic {

    private String name;
    private String time;
    private String unit;
    private String value;
    private String code;
}
