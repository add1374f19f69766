// Stand-in for the maker's framework class (that cannot be had): parameter checks that throw
// BaseException when they fail.
package com.ai.bss.infrastructure.util;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;

import org.apache.commons.lang.StringUtils;

public class CheckParamsUtils {

    public static void bothAreEmpty(String a, String b) {
        if (StringUtils.isEmpty(a) && StringUtils.isEmpty(b)) {
            throw new BaseException("10013", "参数不得为空!");
        }
    }

    public static void isEmpty(Object value, String name) {
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull(name));
        }
    }

    public static void isInteger(String value, String name) {
        if (!CommonUtils.isInteger(value)) {
            throw new BaseException("10012", ExceptionMsgConsts.illegalParam(name));
        }
    }

    public static void isExist(Object value, String code, String name) {
        if (value == null) {
            throw new BaseException(code, ExceptionMsgConsts.paramNotExist(name));
        }
    }
}
