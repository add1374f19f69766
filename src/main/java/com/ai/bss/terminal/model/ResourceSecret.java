/*
 * Lombok bean that pairs a device id, held as text, with its secret.
 */
package com.ai.bss.terminal.model;

import lombok.Data;

@Data
public class ResourceSecret {

    private String resourceId;
    private String resourceSecret;
}
