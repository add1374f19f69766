/*
 * Exposes the device-management HTTP API under /dmp/terminalNorthApi. Each handler turns request
 * parameters or a JSON body into one call on the injected TerminalNorthInterfaceService and wraps
 * the result in ResponseResult or APIResponseResult. Paged handlers build a PageInfo, pass it to
 * the service, and then read the total count back from that same object after the call, so the
 * total depends on the service setting it. Registration and update handlers turn business
 * exceptions and duplicate-key violations on the terminal MSISDN, ICCID or IMSI indexes into error
 * results. Subscription handlers echo the request body back with the assigned subscriber id.
 */
package com.ai.bss.terminal.northinterface.controller;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.annotations.EnableMethodBaseException;
import com.ai.bss.infrastructure.protocol.APIResponseResult;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.event.dto.TerminalDataPointDto;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.northinterface.dto.DeviceCommandDto;
import com.ai.bss.terminal.northinterface.model.SubscriberMessageTest;
import com.ai.bss.terminal.northinterface.model.request.APISubscribDto;
import com.ai.bss.terminal.northinterface.model.request.QuerySubscribeDto;
import com.ai.bss.terminal.northinterface.model.response.DeviceDto;
import com.ai.bss.terminal.northinterface.model.response.DeviceStatusDto;
import com.ai.bss.terminal.northinterface.model.response.QueryDeviceServiceDataRespDto;
import com.ai.bss.terminal.northinterface.model.response.QuerySubscribeRespDto;
import com.ai.bss.terminal.northinterface.service.TerminalNorthInterfaceService;

import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dmp/terminalNorthApi")
public class TerminalNorthInterfaceController {
    private static final Logger log = LoggerFactory.getLogger(TerminalNorthInterfaceController.class);
    private static final int DEFAULT_PAGE_SIZE = 10;
    @Autowired
    TerminalNorthInterfaceService terminalNorthInterfaceService;

    /**
     * Both filters are optional and passed through unchanged, so what a request with neither
     * deviceId nor productId returns is decided by the service.
     */
    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/device-property"}, method = {RequestMethod.GET})
    public ResponseResult findDeviceProperty(@RequestParam(required = false) String deviceId, @RequestParam(required = false) String productId) {
        return ResponseResult.sucess(this.terminalNorthInterfaceService.findDeviceProperty(deviceId, productId));
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/device-property-value"}, method = {RequestMethod.GET})
    public ResponseResult findDevicePropertyValue(@RequestParam(required = false) String deviceId, @RequestParam(required = false) String productId) {
        return ResponseResult.sucess(this.terminalNorthInterfaceService.findDevicePropertyValue(deviceId));
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/deviceCommand"}, method = {RequestMethod.POST})
    public ResponseResult updateInvokeThingServiceRespDto(@RequestBody DeviceCommandDto deviceCommandDto) {
        // The service call is made only for its effect; if it throws, the fixed success message is
        // never built and the exception leaves this method.
        this.terminalNorthInterfaceService.updateInvokeThingService(deviceCommandDto);
        return ResponseResult.sucess("指令下发成功!");
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/device-info-data"}, method = {RequestMethod.GET})
    public Object findDeviceBussinessInfo(@RequestParam(required = false) String deviceId, @RequestParam(required = false) String startTime, @RequestParam(required = false) String endTime, @RequestParam(required = false) Integer pageNumber, @RequestParam(required = false) Integer pageSize) {
        // The page number defaults to 0 and is passed to PageInfo unchanged, so it is zero-based
        // here: pageNumber=2 gives PageInfo page 2, while /device-alarm-data subtracts 1 and gives
        // page 1 for the same input.
        PageInfo pageInfo = new PageInfo();
        pageNumber = pageNumber == null ? 0 : pageNumber;
        pageSize = pageSize == null ? DEFAULT_PAGE_SIZE : pageSize;
        pageInfo.setPageNumber(pageNumber);
        pageInfo.setPageSize(pageSize);
        // The event-type string selects which kind of event the shared findEventDataByDevice query
        // returns; the alarm and fault endpoints pass uploadAlarm and uploadFault to the same
        // method.
        List<QueryDeviceServiceDataRespDto> deviceInfoDtos = this.terminalNorthInterfaceService.findEventDataByDevice("uploadInfo", deviceId, startTime, endTime, pageInfo);
        // Page size and number are echoed from pageInfo as it stands after the service call, not
        // from the request parameters.
        return APIResponseResult.sucess(pageInfo.getTotalNumber(), pageInfo.getPageSize(), pageInfo.getPageNumber(), deviceInfoDtos);
    }

    /**
     * deviceId is bound as a Long, so Spring rejects a non-numeric value before this method runs.
     * Paging is zero-based, as in findDeviceBussinessInfo.
     */
    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/device-service-data"}, method = {RequestMethod.GET})
    public Object findDeviceServiceData(@RequestParam(required = false) String customerId, @RequestParam(required = false) Long deviceId, @RequestParam(required = false) String startTime, @RequestParam(required = false) String endTime, @RequestParam(required = false) Integer pageSize, @RequestParam(required = false) Integer pageNumber) {
        pageNumber = pageNumber == null ? 0 : pageNumber;
        pageSize = pageSize == null ? DEFAULT_PAGE_SIZE : pageSize;
        PageInfo pageInfo = new PageInfo(pageNumber, pageSize);
        List<QueryDeviceServiceDataRespDto> queryDeviceServiceDataRespDtos = this.terminalNorthInterfaceService.findDeviceServiceData(customerId, deviceId, startTime, endTime, pageInfo);
        return APIResponseResult.sucess(pageInfo.getTotalNumber(), pageInfo.getPageSize(), pageInfo.getPageNumber(), queryDeviceServiceDataRespDtos);
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(
            value = {"/deleteDevice"},
            method = {RequestMethod.GET}
    )
    public ResponseResult deleteDevice(@RequestParam String deviceId) {
        this.terminalNorthInterfaceService.deleteDevice(deviceId);
        return ResponseResult.sucess("设备删除成功!");
    }

    @ResponseBody
    @EnableMethodBaseException
    @PostMapping({"/deleteBatchDevices"})
    public ResponseResult deleteBatchDevices(String deviceIds) {
        this.terminalNorthInterfaceService.deleteBatchDevices(deviceIds);
        return ResponseResult.sucess("设备删除成功!");
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/device-detail"}, method = {RequestMethod.GET})
    public ResponseResult findDeviceDetail(@RequestParam(required = false) String deviceId, @RequestParam(required = false) String imei) {
        return ResponseResult.sucess(this.terminalNorthInterfaceService.findDeviceDetail(deviceId, imei));
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(
            value = {"/deviceSimpleDetail"},
            method = {RequestMethod.GET}
    )
    public ResponseResult findDeviceDetail(@RequestParam(required = false) String deviceId) {
        return ResponseResult.sucess(this.terminalNorthInterfaceService.findDeviceDetail(deviceId));
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(
            value = {"/realTime-device-info"},
            method = {RequestMethod.POST}
    )
    public ResponseResult subscribeRealTimeDeviceData(@RequestBody APISubscribDto subscriberDto) {
        // The service returns the new subscription id. It is written back onto the request DTO as
        // a String, and the same DTO is returned. A null id would become the text "null" through
        // string concatenation.
        Long subscriberId = this.terminalNorthInterfaceService.subscribeRealTimeDeviceData(subscriberDto);
        subscriberDto.setSubscriberId(subscriberId + "");
        return ResponseResult.sucess(subscriberDto);
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/realTime-device-fault"}, method = {RequestMethod.POST})
    public ResponseResult subscribeRealTimeDeviceFault(@RequestBody APISubscribDto apiSubscribDto) {
        Long subscriberId = this.terminalNorthInterfaceService.subscribeRealTimeDeviceFault(apiSubscribDto);
        apiSubscribDto.setSubscriberId(subscriberId + "");
        return ResponseResult.sucess(apiSubscribDto);
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/realTime-device-alarm"}, method = {RequestMethod.POST})
    public ResponseResult subscribeRealTimeDeviceAlarm(@RequestBody APISubscribDto apiSubscribDto) {
        Long subscriberId = this.terminalNorthInterfaceService.subscribeRealTimeDeviceAlarm(apiSubscribDto);
        apiSubscribDto.setSubscriberId(subscriberId + "");
        return ResponseResult.sucess(apiSubscribDto);
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/realTime-device-status"}, method = {RequestMethod.POST})
    public ResponseResult subscribeRealTimeDeviceState(@RequestBody APISubscribDto subscriberDto) {
        Long subscriberId = this.terminalNorthInterfaceService.subscribeRealTimeDeviceState(subscriberDto);
        subscriberDto.setSubscriberId(subscriberId + "");
        return ResponseResult.sucess(subscriberDto);
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/device"}, method = {RequestMethod.POST})
    public ResponseResult registerDevice(@RequestBody DeviceDto deviceDto) {
        DeviceDto registeredDeviceDto = null;

        try {
            registeredDeviceDto = this.terminalNorthInterfaceService.registerDevice(deviceDto);
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        } catch (DataIntegrityViolationException d) {
            // A violation of any of the three unique terminal indexes maps to the same MSISDN
            // duplicate-binding message, even when the ICCID or IMSI index is the one hit.
            if (d.getMessage().contains("IDX_TERMINAL_MSISDN") || d.getMessage().contains("IDX_TERMINAL_ICCID") || d.getMessage().contains("IDX_TERMINAL_IMSI")) {
                return ResponseResult.error("MSISDN号不能重复绑定");
            }
            // Integrity violations on any other constraint are rethrown unchanged, so they are not
            // hidden behind the MSISDN message.
            throw d;
        }
        return ResponseResult.sucess(registeredDeviceDto);
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/updateDevice"}, method = {RequestMethod.POST})
    public ResponseResult updateDevice(@RequestBody DeviceDto deviceDto) {
        // Uses the same exception mapping as registerDevice. On success it returns an empty
        // success result, because the service's update returns nothing here.
        try {
            this.terminalNorthInterfaceService.updateDevice(deviceDto);
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        } catch (DataIntegrityViolationException d) {
            if (d.getMessage().contains("IDX_TERMINAL_MSISDN") || d.getMessage().contains("IDX_TERMINAL_ICCID") || d.getMessage().contains("IDX_TERMINAL_IMSI")) {
                return ResponseResult.error("MSISDN号不能重复绑定");
            }
            throw d;
        }
        return ResponseResult.sucess();
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(
            value = {"/product/device"},
            method = {RequestMethod.GET}
    )
    public Object findAllTerminalsByProduct(@RequestParam(required = false) String productId, @RequestParam(required = false, defaultValue = "10") Integer pageSize, @RequestParam(required = false, defaultValue = "1") Integer pageNumber) {
        // pageNumber is one-based and defaults to 1, so 1 becomes PageInfo page 0; an explicit 0
        // would become -1.
        PageInfo page = new PageInfo(pageNumber - 1, pageSize);
        List<DeviceDto> deviceDtos = this.terminalNorthInterfaceService.findDevicesByProductId(productId, page);
        return APIResponseResult.sucess(page.getTotalNumber(), page.getPageSize(), page.getPageNumber(), deviceDtos);
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/device-alarm-data"}, method = {RequestMethod.GET})
    public Object findAlarmEventByDevice(@RequestParam(required = false) String deviceId, @RequestParam(required = false) String startTime, @RequestParam(required = false) String endTime, @RequestParam(required = false) Integer pageNumber, @RequestParam(required = false) Integer pageSize) {
        // One-based paging: a missing pageNumber becomes 1, and then 0 after the subtraction
        // below. pageNumber=3 with no pageSize gives PageInfo(2, 10).
        pageNumber = pageNumber == null ? 1 : pageNumber;
        pageSize = pageSize == null ? DEFAULT_PAGE_SIZE : pageSize;
        PageInfo pageInfo = new PageInfo(pageNumber - 1, pageSize);
        List<QueryDeviceServiceDataRespDto> deviceAlarmDtos = this.terminalNorthInterfaceService.findEventDataByDevice("uploadAlarm", deviceId, startTime, endTime, pageInfo);
        // The response reports the local pageSize, but the page number comes from pageInfo, so it
        // is the zero-based value (2 in the example above) unless the service changes it.
        return APIResponseResult.sucess(pageInfo.getTotalNumber(), pageSize, pageInfo.getPageNumber(), deviceAlarmDtos);
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(value = {"/device-fault-data"}, method = {RequestMethod.GET})
    public Object findFaultEventByDevice(@RequestParam(required = false) String deviceId, @RequestParam(required = false) String startTime, @RequestParam(required = false) String endTime, @RequestParam(required = false) Integer pageNumber, @RequestParam(required = false) Integer pageSize) {
        // Same one-based paging and response shape as findAlarmEventByDevice, for fault events.
        pageNumber = pageNumber == null ? 1 : pageNumber;
        pageSize = pageSize == null ? DEFAULT_PAGE_SIZE : pageSize;
        PageInfo pageInfo = new PageInfo(pageNumber - 1, pageSize);
        List<QueryDeviceServiceDataRespDto> deviceFaultDtos = this.terminalNorthInterfaceService.findEventDataByDevice("uploadFault", deviceId, startTime, endTime, pageInfo);
        return APIResponseResult.sucess(pageInfo.getTotalNumber(), pageSize, pageInfo.getPageNumber(), deviceFaultDtos);
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(
            value = {"/product/device-status"},
            method = {RequestMethod.GET}
    )
    public ResponseResult findStatusByProductIdAndDevices(@RequestParam(required = false) String productId, @RequestParam(required = false) String deviceIds) {
        List<DeviceStatusDto> deviceStatusDtos = this.terminalNorthInterfaceService.findStatusByDevices(productId, deviceIds);
        // The count sent back is the size of the returned list, not a separate total from the
        // service.
        return ResponseResult.sucess(deviceStatusDtos.size(), deviceStatusDtos);
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(
            value = {"/subscriber"},
            method = {RequestMethod.POST}
    )
    public ResponseResult deleteSubscribeInfo(@RequestBody APISubscribDto subscribDto) {
        // Only BaseException is converted to an error result; other exceptions propagate out of
        // the handler.
        try {
            this.terminalNorthInterfaceService.deleteSubscribe(subscribDto);
            return ResponseResult.sucess("取消订阅成功!");
        } catch (BaseException ex) {
            return ResponseResult.error(ex.getMessage());
        }
    }

    @ResponseBody
    @EnableMethodBaseException
    @RequestMapping(
            value = {"/findSubscribeData"},
            method = {RequestMethod.GET}
    )
    public ResponseResult findSubscribeData() {
        // Every exception, not only business ones, becomes an error result carrying its message.
        try {
            List<SubscriberMessageTest> subscriberMessageTestList = this.terminalNorthInterfaceService.findSubscriberMessageTest();

            return ResponseResult.sucess(subscriberMessageTestList);
        } catch (Exception ex) {
            return ResponseResult.error(ex.getMessage());
        }
    }

    @ResponseBody
    @EnableMethodBaseException
    @PostMapping({"/findSubscribeForPage"})
    public ResponseResult findSubscribeForPage(@RequestBody RequestParams<QuerySubscribeDto> requestParams) {
        // The client's page number is one-based: 1 becomes page 0, and a missing value also
        // becomes page 0.
        int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber() - 1;
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
        PageInfo page = new PageInfo(pageNumber, pageSize);

        try {
            List<QuerySubscribeRespDto> querySubscribeRespDtos = this.terminalNorthInterfaceService.findSubscribeForPage(requestParams.getBusinessParams(), page);
            return ResponseResult.sucess(page.getTotalNumber(), querySubscribeRespDtos);
        } catch (Exception ex) {
            // The stack trace is logged before the exception is turned into an error response,
            // because the response carries only the message.
            log.error(ex.getMessage(), ex);
            return ResponseResult.error(ex.getMessage());
        }
    }

    @ResponseBody
    @EnableMethodBaseException
    @PostMapping({"/addSubscribe"})
    public ResponseResult addSubscribe(@RequestBody APISubscribDto apiSubscribDto) {
        try {
            // The same DTO instance that went to the service is returned, so any fields the
            // service set on it appear in the response.
            this.terminalNorthInterfaceService.addSubscribe(apiSubscribDto);
            return ResponseResult.sucess(apiSubscribDto);
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
    }


    @ResponseBody
    @RequestMapping(
            value = {"/findTerminal"},
            method = {RequestMethod.POST}
    )
    public ResponseResult findTerminal(@RequestBody RequestParams<TerminalDto> terminalDto) {
        // Uses the same one-based conversion as findSubscribeForPage. There is no try/catch here,
        // so service exceptions propagate.
        int pageNumber = terminalDto.getPageNumber() == null ? 0 : terminalDto.getPageNumber() - 1;
        int pageSize = terminalDto.getPageSize() == null ? DEFAULT_PAGE_SIZE : terminalDto.getPageSize();
        PageInfo page = new PageInfo(pageNumber, pageSize);
        List<TerminalDto> terminalList = this.terminalNorthInterfaceService.findTerminalList(terminalDto.getBusinessParams(), page);
        return ResponseResult.sucess(page.getTotalNumber(), terminalList);
    }

    @ResponseBody
    @RequestMapping(
            value = {"/findTerminalDataPoint"},
            method = {RequestMethod.POST}
    )
    public ResponseResult findTerminalDataPoint(@RequestBody TerminalDataPointDto terminalDataPointDto) {
        TerminalDataPoint terminalDataPoint = new TerminalDataPoint();
        // Only these four identifiers and the optional event time are copied into the query
        // object; other DTO fields are not carried over.
        terminalDataPoint.setResourceId(terminalDataPointDto.getResourceId());
        terminalDataPoint.setResourceSpecId(terminalDataPointDto.getResourceSpecId());
        terminalDataPoint.setEventSpecId(terminalDataPointDto.getEventSpecId());
        terminalDataPoint.setMessageTypeId(terminalDataPointDto.getMessageTypeId());
        if (terminalDataPointDto.getEventTime() != null) {
            // The event time is read as epoch milliseconds through the Timestamp(long)
            // constructor; when it is null, the time is left unset.
            terminalDataPoint.setEventTime(new Timestamp(terminalDataPointDto.getEventTime()));
        }
        // The variable is reassigned to the service's result, so the response carries what the
        // service found, not the query object built above.
        terminalDataPoint = this.terminalNorthInterfaceService.findTerminalDataPoint(terminalDataPoint);
        return ResponseResult.sucess(terminalDataPoint);
    }
}
