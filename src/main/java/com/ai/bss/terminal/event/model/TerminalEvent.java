/*
 * JPA entity for a raw event reported by a terminal, holding the device, product, message spec,
 * customer, time and payload. Two formulas resolve the message spec's topic and name from
 * res_terminal_message_spec on each load. TerminalEventService pages these rows by device, by an
 * optional spec and by time window.
 */
package com.ai.bss.terminal.event.model;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import org.hibernate.annotations.Formula;

/**
 * 终端上报的原始事件
 */
@Data
@Entity
@Table(name = "res_terminal_event")
public class TerminalEvent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "TERMINAL_EVENT_ID")
    private Long terminalEventId;

    @Column(name = "RESOURCE_ID")
    private Long resourceId;

    @Column(name = "RESOURCE_SPEC_ID")
    private Long resourceSpecId;

    @Column(name = "EVENT_SPEC_ID")
    private Long eventSpecId;

    @Column(name = "MESSAGE_TYPE_ID")
    private Long messageTypeId;

    @Column(name = "CUST_ID")
    private Long customerId;

    @Column(name = "EVENT_TIME")
    private Timestamp eventTime;

    @Column(name = "DETAIL_INFO")
    private String detailInfo;

    /**
     * Read-only subquery that is null when EVENT_SPEC_ID has no matching spec. It yields one value
     * because SPEC_ID is the primary key of that table.
     */
    @Formula("(select ms.MESSAGE_TOPIC from res_terminal_message_spec ms where ms.SPEC_ID = EVENT_SPEC_ID)")
    private String messageTopic;

    @Formula("(select ms.SPEC_NAME from res_terminal_message_spec ms where ms.SPEC_ID = EVENT_SPEC_ID)")
    private String eventTypeName;

    /** 1.原始数据 2.解析后数据 4.业务告警数据 */
    @Transient
    private String subscriberDataType;

    public String getEventTimeStr() {
        return eventTime == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(eventTime);
    }

    /**
     * fastjson serializes through getters, so the output includes the formula values, the
     * transient data type and eventTimeStr.
     */
    public String toJSONString() {
        return JSON.toJSONString(this);
    }
}
