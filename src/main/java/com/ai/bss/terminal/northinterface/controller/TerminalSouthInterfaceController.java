/*
 * Serves device-facing and test endpoints under /dmp/terminalSouthApi. These cover dynamic device
 * registration through TerminalNorthInterfaceService, a checksum helper backed by
 * CommonUtils.sumCheck, an endpoint that prints a pushed message and echoes it back, and one that
 * feeds raw content into TerminalSubscribePushService.handleMessage. The handlers are independent;
 * they share only the injected services.
 */
package com.ai.bss.terminal.northinterface.controller;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.annotations.EnableMethodBaseException;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.terminal.northinterface.model.response.DeviceDto;
import com.ai.bss.terminal.northinterface.service.SubscribeSendService;
import com.ai.bss.terminal.northinterface.service.TerminalNorthInterfaceService;
import com.ai.bss.terminal.northinterface.service.TerminalSubscribePushService;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dmp/terminalSouthApi")
public class TerminalSouthInterfaceController {

	private static final Logger log = LoggerFactory.getLogger(TerminalSouthInterfaceController.class);
		
	@Autowired
    TerminalNorthInterfaceService terminalNorthInterfaceService;
    @Autowired
    SubscribeSendService subscribeSendService;
    @Autowired
    TerminalSubscribePushService terminalSubscribePushService;

    @ResponseBody
    @RequestMapping(value = "/dynamicRegistrationDevice", method = RequestMethod.POST)
    public ResponseResult dynamicRegistrationDevice(@RequestBody DeviceDto deviceDto) {
        DeviceDto registeredDeviceDto = null;
        try {
            // Only BaseException is turned into an error result; any other failure propagates out
            // of the handler.
            registeredDeviceDto = terminalNorthInterfaceService.dynamicRegistrationDevice(deviceDto);
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(registeredDeviceDto);
    }

    /*
     *   获取字符串累计和校验
     * */
    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = "/getStringSum", method = RequestMethod.GET)
    public ResponseResult getStringSum(@RequestParam String str) {
        // The response is a two-key map pairing the input string with the checksum computed for
        // it.
        Map tempMap = new HashMap();
        String checkValue = CommonUtils.sumCheck(str);
        tempMap.put("str",str);
        tempMap.put("checkValue", checkValue);
        return ResponseResult.sucess(tempMap);
    }

    /**
     * 接收推送的告警消息，打印后原样返回
     */
    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = "/receiveSubscribeData", method = RequestMethod.POST)
    public String receiveSubscribeData(@RequestBody String msg) {
        try {
            // Returns the body text unchanged on success; if printing throws, the exception
            // message is returned as the body instead.
            System.err.println("已接收告警消息，消息为：\n" + JSON.toJSON(msg));
        } catch (Exception ex) {
            return ex.getMessage();
        }
        return msg;
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = "/testPush", method = RequestMethod.POST)
    public String testPush(@RequestBody String content) {
        // The raw body goes to the push handler as-is, and "ok" is returned only after
        // handleMessage completes; exceptions propagate.
        terminalSubscribePushService.handleMessage(content);
        return "ok";
    }
	
}
