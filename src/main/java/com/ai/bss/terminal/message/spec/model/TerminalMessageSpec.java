/*
 * JPA entity for a product's message spec, keyed by spec id and tied to a product by
 * resourceSpecId. TerminalEvent and TerminalCommand read its topic and name through formulas.
 */
package com.ai.bss.terminal.message.spec.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 产品的消息规格，话题即订阅的接口名称（uploadInfo、uploadAlarm、uploadFault、online-offline）
 */
@Data
@Entity
@Table(name = "res_terminal_message_spec")
public class TerminalMessageSpec {

    @Id
    @Column(name = "SPEC_ID")
    private Long specId;

    @Column(name = "RESOURCE_SPEC_ID")
    private Long resourceSpecId;

    @Column(name = "SPEC_NAME")
    private String specName;

    @Column(name = "MESSAGE_TOPIC")
    private String messageTopic;

    /** MESSAGE_TYPE_UP 上行，MESSAGE_TYPE_DOWN 下行 */
    @Column(name = "MESSAGE_SPEC_TYPE")
    private String messageSpecType;

    /**
     * Id of another message spec, stored as a plain value with no mapped relation.
     */
    @Column(name = "UP_SPEC_ID")
    private Long upSpecId;
}
