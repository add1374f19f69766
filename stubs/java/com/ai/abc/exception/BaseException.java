// Stand-in for the maker's framework class (that cannot be had): the unchecked business
// exception carrying an error code and a message.
package com.ai.abc.exception;

public class BaseException extends RuntimeException {

    private String code;

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
