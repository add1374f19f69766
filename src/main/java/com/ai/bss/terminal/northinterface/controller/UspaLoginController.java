/*
 * Exposes a single /sso login endpoint that passes the posted credentials to
 * TerminalNorthInterfaceService.login and returns the resulting user info as a success result.
 */
package com.ai.bss.terminal.northinterface.controller;

import com.ai.bss.infrastructure.annotations.EnableMethodBaseException;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.northinterface.dto.LoginDto;
import com.ai.bss.terminal.northinterface.dto.UspaInfoDto;
import com.ai.bss.terminal.northinterface.service.TerminalNorthInterfaceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/sso")
public class UspaLoginController {

    private static final Logger log = LoggerFactory.getLogger(UspaLoginController.class);

    @Autowired
    TerminalNorthInterfaceService terminalNorthInterfaceService;

    /*
     *   用户登录
     * */
    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(
            value = {"/login"},
            method = {RequestMethod.POST}
    )
    public ResponseResult login(@RequestBody LoginDto loginDto) {
        // Every exception from the service, not only business errors, is caught and returned as an
        // error result carrying its message, so a failed login never reaches the client as an
        // exception thrown from this method.
        try {
            UspaInfoDto userInfo = terminalNorthInterfaceService.login(loginDto);
            return ResponseResult.sucess(userInfo);
        } catch (Exception ex) {
            return ResponseResult.error(ex.getMessage());
        }
    }
}
