/*
 * JPA entity over res_message_parsing that ties a parsing record to a message spec;
 * MessageParsingService looks it up by messageSpecId.
 */
package com.ai.bss.resource.spec.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 消息解析
 */
@Data
@Entity
@Table(name = "res_message_parsing")
public class MessageParsing {

    @Id
    @Column(name = "PARSING_ID")
    private Long parsingId;

    @Column(name = "MESSAGE_SPEC_ID")
    private Long messageSpecId;
}
