/*
 * Lombok bean holding the subscription URL for HTTP delivery.
 */
package com.ai.bss.terminal.northinterface.dto;

import lombok.Data;

@Data
public class HttpParametersDto {

    private String subscribeUrl;
}
