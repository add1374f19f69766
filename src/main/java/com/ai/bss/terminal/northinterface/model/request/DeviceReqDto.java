/*
 * Lombok request bean holding only a product id, as a string.
 */
package com.ai.bss.terminal.northinterface.model.request;

import lombok.Data;

@Data
public class DeviceReqDto {

    private String productId;
}
