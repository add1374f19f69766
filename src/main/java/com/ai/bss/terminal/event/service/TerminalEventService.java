/*
 * Service that pages a device's terminal events, newest first, within a time window, optionally
 * narrowed to one message spec. It writes the total count back into PageInfo.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.repository.TerminalEventRepository;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * 终端事件服务
 */
@Service
public class TerminalEventService {

    @Autowired
    TerminalEventRepository terminalEventRepository;

    /**
     * 设备在时间段内的事件（eventSpecId为空时不限消息规格），按时间倒序分页，回填总数
     */
    public List<TerminalEvent> findTerminalEvents(Long resourceId, Long eventSpecId, Timestamp startTime, Timestamp endTime, PageInfo pageInfo) {
        // Builds the where clause. cb.conjunction() is an always-true predicate, so leaving the
        // spec id empty adds no condition instead of matching IS NULL. between includes both the
        // start and end times.
        Specification<TerminalEvent> specification = (root, query, cb) -> cb.and(
                cb.equal(root.get("resourceId"), resourceId),
                eventSpecId == null ? cb.conjunction() : cb.equal(root.get("eventSpecId"), eventSpecId),
                cb.between(root.get("eventTime"), startTime, endTime));
        // Sorts on the entity property eventTime; the page's count query feeds setTotalNumber
        // below.
        Page<TerminalEvent> page = terminalEventRepository.findAll(specification,
                PageRequest.of(pageInfo.getPageNumber(), pageInfo.getPageSize(), new Sort(Sort.Direction.DESC, "eventTime")));
        pageInfo.setTotalNumber(page.getTotalElements());
        return page.getContent();
    }
}
