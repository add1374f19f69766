// Stand-in for the maker's framework class (that cannot be had): marks a handler method whose
// BaseException is answered as ResponseResult.error (see MethodBaseExceptionAdvice).
package com.ai.bss.infrastructure.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableMethodBaseException {
}
