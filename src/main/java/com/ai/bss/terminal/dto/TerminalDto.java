/*
 * Lombok bean that carries a terminal's fields flattened for display. State and type values are
 * paired with their display labels, and dates are held as strings. The list and array fields hold
 * several resource, spec or customer ids next to the single-valued fields.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

import java.util.List;

@Data
public class TerminalDto {

    private Long resourceId;
    private String resourceName;
    private String resourceSecret;
    private String productKey;
    private String specName;
    private Long specId;
    private Long categoryId;
    private Long mgmtState;
    private String mgmtStateDisplay;
    private String imei;
    private String resourceState;
    private String resourceStateDisplay;
    private String physicalProtocolCode;
    private Long positionId;
    private String remarks;
    private String createDate;
    private String createDateStr;
    private Long resSpecType;
    private String resSpecTypeDisplay;
    private Long childResCount;
    private String longitude;
    private String latitude;
    private String terminalSN;
    private String resourceIdOrNa;
    private List<Long> resourceIdList;
    private List<Long> specIdList;
    private List<Long> notIn;
    private Long[] customerIdList;
}
