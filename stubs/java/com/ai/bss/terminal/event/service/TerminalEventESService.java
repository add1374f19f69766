/*
 * Stand-in for the Elasticsearch search of terminal events, which cannot be had here: it answers the
 * same queries from the res_terminal_event table.
 */
package com.ai.bss.terminal.event.service;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.repository.TerminalEventRepository;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.convert.QueryByExamplePredicateBuilder;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Service;

@Service
public class TerminalEventESService {

    static final Sort NEWEST_FIRST = new Sort(Sort.Direction.DESC, "eventTime");

    @Autowired
    TerminalEventRepository terminalEventRepository;

    /**
     * 与DTO中非空字段相同的事件，最新在前；pageSize为空时返回全部
     */
    public JSONObject findTerminalEventES(TerminalEventDto terminalEventDto, PageInfo pageInfo) {
        TerminalEvent probe = new TerminalEvent();
        probe.setMessageTypeId(terminalEventDto.getMessageTypeId());
        probe.setResourceId(terminalEventDto.getResourceId());
        return search(terminalEventRepository, matching(probe, terminalEventDto.getResourceIds()), pageInfo);
    }

    /**
     * resourceIds中每个设备的最新事件（指定消息类型时只取该类型）
     */
    public JSONArray findTerminalEventESInResourceIdsLastData(TerminalEventDto terminalEventDto) {
        return newestOfEach(terminalEventRepository, terminalEventDto.getResourceIds(), resourceId -> {
            TerminalEvent probe = new TerminalEvent();
            probe.setResourceId(resourceId);
            probe.setMessageTypeId(terminalEventDto.getMessageTypeId());
            return probe;
        });
    }

    /** 每个设备ID的样例所匹配的最新一条；没有设备ID时报错 */
    static <T> JSONArray newestOfEach(JpaSpecificationExecutor<T> repository, List<Long> resourceIds, Function<Long, T> probeOf) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("resourceIds"));
        }
        JSONArray result = new JSONArray();
        for (Long resourceId : resourceIds) {
            repository.findAll(matching(probeOf.apply(resourceId), null), PageRequest.of(0, 1, NEWEST_FIRST))
                    .forEach(item -> result.add(JSON.toJSON(item)));
        }
        return result;
    }

    /** 与样例中非空字段相同，且设备ID在resourceIds中（为空时不限） */
    static <T> Specification<T> matching(T probe, List<Long> resourceIds) {
        return (root, query, cb) -> {
            javax.persistence.criteria.Predicate predicate = QueryByExamplePredicateBuilder.getPredicate(root, cb, Example.of(probe));
            if (resourceIds != null && !resourceIds.isEmpty()) {
                predicate = cb.and(predicate, root.get("resourceId").in(resourceIds));
            }
            return predicate;
        };
    }

    /** 按时间倒序查询，结果为 {"result":[...],"totalResultNumber":n} */
    static <T> JSONObject search(JpaSpecificationExecutor<T> repository, Specification<T> specification, PageInfo pageInfo) {
        List<T> list;
        long total;
        if (pageInfo == null || pageInfo.getPageSize() == null) {
            list = repository.findAll(specification, NEWEST_FIRST);
            total = list.size();
        } else {
            Page<T> page = repository.findAll(specification, PageRequest.of(pageInfo.getPageNumber(), pageInfo.getPageSize(), NEWEST_FIRST));
            list = page.getContent();
            total = page.getTotalElements();
        }
        JSONObject result = new JSONObject();
        result.put("result", JSON.toJSON(list));
        result.put("totalResultNumber", total);
        return result;
    }
}
