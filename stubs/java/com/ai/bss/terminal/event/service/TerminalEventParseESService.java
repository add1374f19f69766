/*
 * Stand-in for the Elasticsearch search of parsed terminal data, which cannot be had here: it answers
 * the same queries from the res_terminal_data_point table.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.dto.TerminalDataPointDto;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.event.repository.TerminalDataPointRepository;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TerminalEventParseESService {

    @Autowired
    TerminalDataPointRepository terminalDataPointRepository;

    /**
     * 与DTO中非空字段相同的数据点，最新在前，分页
     */
    public JSONObject findTerminalEventDataParseES(TerminalDataPointDto terminalDataPointDto, PageInfo pageInfo) {
        return TerminalEventESService.search(terminalDataPointRepository,
                TerminalEventESService.matching(probe(terminalDataPointDto), terminalDataPointDto.getResourceIds()), pageInfo);
    }

    /**
     * resourceIds中每个设备的最新数据点
     */
    public JSONArray findTerminalEventDataParseInResourceIdsLastData(TerminalDataPointDto terminalDataPointDto) {
        return TerminalEventESService.newestOfEach(terminalDataPointRepository, terminalDataPointDto.getResourceIds(), resourceId -> {
            TerminalDataPoint probe = probe(terminalDataPointDto);
            probe.setResourceId(resourceId);
            return probe;
        });
    }

    /**
     * 一个事件解析出的数据点，放在"result"下
     */
    public JSONObject findTerminalDataPointESDetail(TerminalDataPointDto terminalDataPointDto) {
        TerminalDataPoint probe = new TerminalDataPoint();
        probe.setTerminalEventId(terminalDataPointDto.getTerminalEventId());
        return TerminalEventESService.search(terminalDataPointRepository, TerminalEventESService.matching(probe, null), null);
    }

    private TerminalDataPoint probe(TerminalDataPointDto terminalDataPointDto) {
        TerminalDataPoint probe = new TerminalDataPoint();
        probe.setResourceId(terminalDataPointDto.getResourceId());
        probe.setResourceSpecId(terminalDataPointDto.getResourceSpecId());
        probe.setEventSpecId(terminalDataPointDto.getEventSpecId());
        probe.setMessageTypeId(terminalDataPointDto.getMessageTypeId());
        probe.setTerminalEventId(terminalDataPointDto.getTerminalEventId());
        if (terminalDataPointDto.getEventTime() != null) {
            probe.setEventTime(new Timestamp(terminalDataPointDto.getEventTime()));
        }
        return probe;
    }
}
