/*
 * Service that stores terminal commands and lists a device's command history page by page. Saving
 * overwrites eventTime with the current time, and the listing writes the total count back into the
 * caller's PageInfo.
 */
package com.ai.bss.terminal.command.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.command.model.TerminalCommand;
import com.ai.bss.terminal.command.repository.TerminalCommandRepository;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * 终端指令服务
 */
@Service
public class TerminalCommandService {

    @Autowired
    TerminalCommandRepository terminalCommandRepository;

    public TerminalCommand saveTerminalCommand(TerminalCommand terminalCommand) {
        // Replaces any eventTime the caller supplied, so stored commands carry the server time of
        // the save.
        terminalCommand.setEventTime(new Timestamp(System.currentTimeMillis()));
        return terminalCommandRepository.save(terminalCommand);
    }

    /**
     * 设备在时间段内的指令，按时间倒序分页，回填总数
     */
    public List<TerminalCommand> findTerminalCommands(Long resourceId, Timestamp startTime, Timestamp endTime, PageInfo pageInfo) {
        // PageRequest treats the page number as zero-based. For example, page 2 with size 10
        // returns rows 21 to 30 of the newest-first list.
        Page<TerminalCommand> page = terminalCommandRepository.findByResourceIdAndEventTimeBetween(resourceId, startTime, endTime,
                PageRequest.of(pageInfo.getPageNumber(), pageInfo.getPageSize(), new Sort(Sort.Direction.DESC, "eventTime")));
        // Writes the total row count back into pageInfo so the caller can work out the page count;
        // the return value holds only the current page.
        pageInfo.setTotalNumber(page.getTotalElements());
        return page.getContent();
    }
}
