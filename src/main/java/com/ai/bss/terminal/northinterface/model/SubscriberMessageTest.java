/*
 * JPA entity that stores a subscription push test message: the params, the pushed data, the
 * subscriber id and the creation time, with a database-generated id.
 */
package com.ai.bss.terminal.northinterface.model;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 订阅推送测试消息
 */
@Data
@Entity
@Table(name = "cb_subscriber_message_test")
public class SubscriberMessageTest {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Column(name = "PARAMS")
    private String params;

    @Column(name = "SUBSCRIBER_DATA")
    private String subscriberData;

    /**
     * Holds the subscriber id as a String, while APISubscriber's id is a Long, so values must be
     * converted when matching them.
     */
    @Column(name = "API_SUBSCRIBER_ID")
    private String apiSubscriberId;

    @Column(name = "CREATE_DATE")
    private Timestamp createDate;
}
