// Stand-in for the maker's framework class (that cannot be had): paging request and result
// (pageNumber is 0-based).
package com.ai.bss.infrastructure.protocol;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PageInfo {

    private Integer pageNumber;
    private Integer pageSize;
    private Long totalNumber;

    public PageInfo(Integer pageNumber, Integer pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }
}
