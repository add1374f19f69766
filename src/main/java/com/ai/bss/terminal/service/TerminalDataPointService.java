/*
 * Finds the newest stored data point that matches a probe entity by example, or null when none
 * does.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.event.repository.TerminalDataPointRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * 终端数据点服务
 */
@Service
public class TerminalDataPointService {

    @Autowired
    TerminalDataPointRepository terminalDataPointRepository;

    /**
     * 与给定数据点中非空字段都相同的最新数据点
     */
    public TerminalDataPoint findTerminalDataPoint(TerminalDataPoint terminalDataPoint) {
        // Example.of with the default matcher turns each non-null probe field into an equality
        // condition and ignores null ones, so an unset eventTime widens the match; sorting by
        // eventTime descending puts the newest match first.
        List<TerminalDataPoint> dataPoints = terminalDataPointRepository.findAll(Example.of(terminalDataPoint),
                new Sort(Sort.Direction.DESC, "eventTime"));
        return dataPoints.isEmpty() ? null : dataPoints.get(0);
    }
}
