/*
 * Exposes POST endpoints under /dmp/terminalNorthApi that pass request bodies to two event search
 * services and wrap the results for the caller. Paged endpoints turn the client's 1-based page
 * number into a 0-based PageInfo, call the event service, and unpack the "result" array and
 * "totalResultNumber" count from the returned JSON object. The info, alarm, fault and status
 * variants differ only in the message-type id they write into the query DTO before the call, so
 * any type the client sent is replaced. The findNewest endpoints do the same on the
 * array-returning lookup and report the array size as the total. The last two endpoints delegate
 * to the parse service, and one of them returns that service's JSONObject as is.
 */
package com.ai.bss.terminal.northinterface.controller;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.dto.TerminalDataPointDto;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.service.TerminalEventParseESService;
import com.ai.bss.terminal.northinterface.constant.TerminalNorthEventConsts;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dmp/terminalNorthApi")
public class TerminalNorthEventController {
    private static final Logger log = LoggerFactory.getLogger(TerminalNorthEventController.class);
    /**
     * Page size used only by findTerminalEventDataParseES when the request has none; the other
     * paged endpoints pass the request's size through unchanged.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;

    /**
     * Backs every event endpoint except the last two, for both the paged search and the array
     * lookup.
     */
    @Autowired
    TerminalEventESService terminalEventESService;

    /**
     * Used only by the two data-parse endpoints at the end of the class.
     */
    @Autowired
    TerminalEventParseESService terminalEventParseESService;

    /**
     * The unfiltered paged search: the message type is whatever the client put in the DTO, and a
     * BaseException becomes an error response carrying its message.
     */
    @ResponseBody
    @RequestMapping(value = "/findTerminalEventForPage", method = RequestMethod.POST)
    public ResponseResult findTerminalEventForPage(@RequestBody RequestParams<TerminalEventDto> requestParams) {
        TerminalEventDto terminalEventDto = requestParams.getBusinessParams();
        PageInfo pageInfo = new PageInfo();
        // Clients count pages from 1 and PageInfo from 0, so a requested page 3 becomes 2; a
        // missing page number means the first page.
        pageInfo.setPageNumber(requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber() - 1);
        // Passed through as is, so a missing size stays null here, unlike
        // findTerminalEventDataParseES.
        pageInfo.setPageSize(requestParams.getPageSize());
        JSONObject jsonObject = null;
        // If the service returns null, these initial values survive, so the caller gets a success
        // with total -1 and a null list instead of an error.
        int totalResultNum = -1;
        List<TerminalEvent> eventList = null;
        try {
            jsonObject = terminalEventESService.findTerminalEventES(terminalEventDto,pageInfo);
            if(jsonObject != null){
                // Each element of the "result" array is mapped to TerminalEvent;
                // "totalResultNumber" is the count across all pages, not the size of this page.
                eventList = jsonObject.getJSONArray("result").toJavaList(TerminalEvent.class);
                totalResultNum = jsonObject.getInteger("totalResultNumber");
            }
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(totalResultNum, eventList);
    }

    @ResponseBody
    @RequestMapping(value = "/findInfoForPage", method = RequestMethod.POST)
    public ResponseResult findInfoForPage(@RequestBody RequestParams<TerminalEventDto> requestParams) {
        TerminalEventDto terminalEventDto = requestParams.getBusinessParams();
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageNumber(requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber() - 1);
        pageInfo.setPageSize(requestParams.getPageSize());
        // Written into the client's DTO after it is read, so this overrides any message type the
        // request supplied.
        terminalEventDto.setMessageTypeId(TerminalNorthEventConsts.MESSAGETYPE_INFO);
        JSONObject jsonObject = terminalEventESService.findTerminalEventES(terminalEventDto,pageInfo);
        if(jsonObject != null){
            List<TerminalEvent> eventList = jsonObject.getJSONArray("result").toJavaList(TerminalEvent.class);
            int totalResultNum = jsonObject.getInteger("totalResultNumber");
            return ResponseResult.sucess(totalResultNum, eventList);
        }
        // A null service result gives an error with a fixed message, where the unfiltered endpoint
        // would report success with total -1.
        return ResponseResult.error("服务异常");
    }

    @ResponseBody
    @RequestMapping(value = "/findAlarmForPage", method = RequestMethod.POST)
    public ResponseResult findAlarmForPage(@RequestBody RequestParams<TerminalEventDto> requestParams) {
        TerminalEventDto terminalEventDto = requestParams.getBusinessParams();
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageNumber(requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber() - 1);
        pageInfo.setPageSize(requestParams.getPageSize());
        terminalEventDto.setMessageTypeId(TerminalNorthEventConsts.MESSAGETYPE_ALARM);
        JSONObject jsonObject = terminalEventESService.findTerminalEventES(terminalEventDto,pageInfo);
        if(jsonObject != null){
            List<TerminalEvent> eventList = jsonObject.getJSONArray("result").toJavaList(TerminalEvent.class);
            int totalResultNum = jsonObject.getInteger("totalResultNumber");
            return ResponseResult.sucess(totalResultNum, eventList);
        }
        return ResponseResult.error("服务异常");
    }

    @ResponseBody
    @RequestMapping(value = "/findFaultForPage", method = RequestMethod.POST)
    public ResponseResult findFaultForPage(@RequestBody RequestParams<TerminalEventDto> requestParams) {
        TerminalEventDto terminalEventDto = requestParams.getBusinessParams();
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageNumber(requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber() - 1);
        pageInfo.setPageSize(requestParams.getPageSize());
        terminalEventDto.setMessageTypeId(TerminalNorthEventConsts.MESSAGETYPE_FAULT);
        JSONObject jsonObject = terminalEventESService.findTerminalEventES(terminalEventDto,pageInfo);
        if(jsonObject != null){
            List<TerminalEvent> eventList = jsonObject.getJSONArray("result").toJavaList(TerminalEvent.class);
            int totalResultNum = jsonObject.getInteger("totalResultNumber");
            return ResponseResult.sucess(totalResultNum, eventList);
        }
        return ResponseResult.error("服务异常");
    }

    @ResponseBody
    @RequestMapping(value = "/findStatusForPage", method = RequestMethod.POST)
    public ResponseResult findStatusForPage(@RequestBody RequestParams<TerminalEventDto> requestParams) {
        TerminalEventDto terminalEventDto = requestParams.getBusinessParams();
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageNumber(requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber() - 1);
        pageInfo.setPageSize(requestParams.getPageSize());
        terminalEventDto.setMessageTypeId(TerminalNorthEventConsts.MESSAGETYPE_STATUS);
        JSONObject jsonObject = terminalEventESService.findTerminalEventES(terminalEventDto,pageInfo);
        if(jsonObject != null){
            List<TerminalEvent> eventList = jsonObject.getJSONArray("result").toJavaList(TerminalEvent.class);
            int totalResultNum = jsonObject.getInteger("totalResultNumber");
            return ResponseResult.sucess(totalResultNum, eventList);
        }
        return ResponseResult.error("服务异常");
    }

    @ResponseBody
    @RequestMapping(value = "/findTerminalEvents", method = RequestMethod.POST)
    public ResponseResult findTerminalEventESInResourceIdsLatestRecord(@RequestBody TerminalEventDto terminalEventDto) {
        JSONArray terminalEventList = null;
        int totalNum = 0;
        try {
            terminalEventList = terminalEventESService.findTerminalEventESInResourceIdsLastData(terminalEventDto);
            // The count comes from the array itself, so three returned records give a total of 3.
            totalNum = terminalEventList.size();
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(totalNum, terminalEventList);
    }

    @ResponseBody
    @RequestMapping(value = "/findNewestInfo", method = RequestMethod.POST)
    public ResponseResult findNewestInfo(@RequestBody TerminalEventDto terminalEventDto) {
        JSONArray terminalEventList = null;
        int totalNum = 0;
        try {
            // Replaces any message type in the request body before the lookup.
            terminalEventDto.setMessageTypeId(TerminalNorthEventConsts.MESSAGETYPE_INFO);
            terminalEventList = terminalEventESService.findTerminalEventESInResourceIdsLastData(terminalEventDto);
            totalNum = terminalEventList.size();
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(totalNum, terminalEventList);
    }

    @ResponseBody
    @RequestMapping(value = "/findNewestAlarm", method = RequestMethod.POST)
    public ResponseResult findNewestAlarm(@RequestBody TerminalEventDto terminalEventDto) {
        JSONArray terminalEventList = null;
        int totalNum = 0;
        try {
            terminalEventDto.setMessageTypeId(TerminalNorthEventConsts.MESSAGETYPE_ALARM);
            terminalEventList = terminalEventESService.findTerminalEventESInResourceIdsLastData(terminalEventDto);
            totalNum = terminalEventList.size();
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(totalNum, terminalEventList);
    }

    @ResponseBody
    @RequestMapping(value = "/findNewestFault", method = RequestMethod.POST)
    public ResponseResult findNewestFault(@RequestBody TerminalEventDto terminalEventDto) {
        JSONArray terminalEventList = null;
        int totalNum = 0;
        try {
            terminalEventDto.setMessageTypeId(TerminalNorthEventConsts.MESSAGETYPE_FAULT);
            terminalEventList = terminalEventESService.findTerminalEventESInResourceIdsLastData(terminalEventDto);
            totalNum = terminalEventList.size();
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(totalNum, terminalEventList);
    }

    @ResponseBody
    @RequestMapping(value = "/findNewestStatus", method = RequestMethod.POST)
    public ResponseResult findNewestStatus(@RequestBody TerminalEventDto terminalEventDto) {
        JSONArray terminalEventList = null;
        int totalNum = 0;
        try {
            terminalEventDto.setMessageTypeId(TerminalNorthEventConsts.MESSAGETYPE_STATUS);
            terminalEventList = terminalEventESService.findTerminalEventESInResourceIdsLastData(terminalEventDto);
            totalNum = terminalEventList.size();
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(totalNum, terminalEventList);
    }

    @ResponseBody
    @RequestMapping(value = "/findTerminalEventDataParseInResourceIdsLastData", method = RequestMethod.POST)
    public ResponseResult findTerminalEventDataParseInResourceIdsLastData(@RequestBody TerminalDataPointDto terminalDataPointDto) {
        JSONArray terminalEventList = terminalEventParseESService.findTerminalEventDataParseInResourceIdsLastData(terminalDataPointDto);
        return ResponseResult.sucess(terminalEventList);
    }

    @ResponseBody
    @RequestMapping(value = "/findTerminalEventDataParseES", method = RequestMethod.POST)
    public JSONObject findTerminalEventDataParseES(@RequestBody RequestParams<TerminalDataPointDto> requestParams) {
        TerminalDataPointDto terminalDataPointDto = requestParams.getBusinessParams();
        // Same 1-based to 0-based conversion as the other paged endpoints: page 1 becomes 0, and a
        // missing page number means the first page.
        int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber() - 1;
        // A missing size falls back to DEFAULT_PAGE_SIZE, so an empty request asks for 10 records
        // from page 0.
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
        PageInfo page = new PageInfo(pageNumber, pageSize);
        return terminalEventParseESService.findTerminalEventDataParseES(terminalDataPointDto, page);
    }

}
