/*
 * Lombok @Data bean holding a single string of original data.
 */
package com.ai.bss.business.interaction.model;

import lombok.Data;

@Data
public class BusinessInteractionItem {

    private String originalData;
}
