// Stand-in for the maker's framework class (that cannot be had): the Chinese messages for the
// common parameter errors.
package com.ai.bss.infrastructure.constant;

public class ExceptionMsgConsts {

    public static String paramNotNull(String name) {
        return name + "不能为空";
    }

    public static String illegalParam(String name) {
        return name + "不合法";
    }

    public static String paramNotExist(String name) {
        return name + "不存在";
    }

    public static String duplicateParam(String name) {
        return name + "已存在";
    }

    public static String requiredLength(String name, String length) {
        return name + "长度必须为" + length + "位";
    }
}
