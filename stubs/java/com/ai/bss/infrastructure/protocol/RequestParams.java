// Stand-in for the maker's framework class (that cannot be had): a request body holding the
// business parameters and the paging.
package com.ai.bss.infrastructure.protocol;

import lombok.Data;

@Data
public class RequestParams<T> {

    private T businessParams;
    private Integer pageNumber;
    private Integer pageSize;
}
