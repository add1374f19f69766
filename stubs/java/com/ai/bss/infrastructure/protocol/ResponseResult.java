// Stand-in for the maker's framework class (that cannot be had): the JSON answer of the
// controllers (resultCode "0" on success, "1" on error).
package com.ai.bss.infrastructure.protocol;

import lombok.Data;

@Data
public class ResponseResult {

    private Boolean success;
    private String resultCode;
    private String resultMsg;
    private Long total;
    private Object data;

    public static ResponseResult sucess() {
        return sucess((Long) null, null);
    }

    public static ResponseResult sucess(Object data) {
        return sucess((Long) null, data);
    }

    public static ResponseResult sucess(int total, Object data) {
        return sucess(Long.valueOf(total), data);
    }

    public static ResponseResult sucess(Long total, Object data) {
        ResponseResult result = new ResponseResult();
        result.setSuccess(true);
        result.setResultCode("0");
        result.setTotal(total);
        result.setData(data);
        return result;
    }

    public static ResponseResult error(String message) {
        ResponseResult result = new ResponseResult();
        result.setSuccess(false);
        result.setResultCode("1");
        result.setResultMsg(message);
        return result;
    }
}
