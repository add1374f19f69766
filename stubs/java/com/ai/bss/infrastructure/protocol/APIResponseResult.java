// Stand-in for the maker's framework class (that cannot be had): the JSON answer of the paged
// API queries.
package com.ai.bss.infrastructure.protocol;

import lombok.Data;

@Data
public class APIResponseResult {

    private Boolean success;
    private Long total;
    private Integer pageSize;
    private Integer pageNumber;
    private Object data;

    public static APIResponseResult sucess(Long total, Integer pageSize, Integer pageNumber, Object data) {
        APIResponseResult result = new APIResponseResult();
        result.setSuccess(true);
        result.setTotal(total);
        result.setPageSize(pageSize);
        result.setPageNumber(pageNumber);
        result.setData(data);
        return result;
    }
}
