/*
 * JPA entity for a command sent to a terminal, recording the device, topic, payload and time.
 * TerminalCommandService stamps eventTime on save and pages these rows by device and time window.
 */
package com.ai.bss.terminal.command.model;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import org.hibernate.annotations.Formula;

/**
 * 下发给终端的指令
 */
@Data
@Entity
@Table(name = "res_terminal_command")
public class TerminalCommand {

    /**
     * IDENTITY generation: the database assigns the id on insert, so it stays null until the
     * entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "COMMAND_ID")
    private Long id;

    @Column(name = "RESOURCE_ID")
    private Long resourceId;

    @Column(name = "TOPIC")
    private String topic;

    @Column(name = "DETAIL_INFO")
    private String detailInfo;

    @Column(name = "EVENT_TIME")
    private Timestamp eventTime;

    /** 设备所属产品中该话题的消息规格名称 */
    @Formula("(select max(ms.SPEC_NAME) from res_terminal_message_spec ms, res_terminal t "
            + "where t.RESOURCE_ID = RESOURCE_ID and ms.RESOURCE_SPEC_ID = t.SPEC_ID and ms.MESSAGE_TOPIC = TOPIC)")
    private String commandSpecName;

    /**
     * Creates a new formatter on each call, in the JVM default time zone; returns null when
     * eventTime is unset.
     */
    public String getEventTimeStr() {
        return eventTime == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(eventTime);
    }
}
