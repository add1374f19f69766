// Stand-in for the maker's framework class (that cannot be had): gives @EnableMethodBaseException
// its effect. A BaseException out of a handler carrying it becomes ResponseResult.error (HTTP 200,
// JSON); out of any other handler it is rethrown and propagates as before.
package com.ai.bss.infrastructure.annotations;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.ResponseResult;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;

@ControllerAdvice
public class MethodBaseExceptionAdvice {

    @ExceptionHandler(BaseException.class)
    @ResponseBody
    public ResponseResult handleBaseException(BaseException ex, HandlerMethod handlerMethod) {
        if (handlerMethod != null && handlerMethod.hasMethodAnnotation(EnableMethodBaseException.class)) {
            return ResponseResult.error(ex.getMessage());
        }
        throw ex;
    }
}
