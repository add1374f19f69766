/*
 * JPA entity for one API subscription: the watched target and its value, the API name, the
 * delivery type and its url, params or auth info, and which kind of data to push.
 * APISubscriberRepository finds subscriptions by target value and API name, optionally narrowed by
 * url or params and by data type.
 */
package com.ai.bss.terminal.event.model;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * API订阅关系
 */
@Data
@Entity
@Table(name = "cb_api_subscriber")
public class APISubscriber {

    /**
     * The database assigns this id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "API_SUBSCRIBER_ID")
    private Long subscriberId;

    /** 订阅的目标值：设备ID、产品ID、话题 */
    @Column(name = "TARGET_VALUE")
    private String targetValue;

    /** 订阅目标 0-终端,1-产品,2-话题 */
    @Column(name = "API_SUBSCRIBER_TARGET")
    private String subscribeTarget;

    @Column(name = "API_NAME")
    private String apiName;

    /** HTTP、KAFKA */
    @Column(name = "API_SUBSCRIBER_TYPE")
    private String type;

    @Column(name = "SUBSCRIBER_NAME")
    private String subscriberName;

    @Column(name = "SERVICE_NAME")
    private String serviceName;

    @Column(name = "URL")
    private String url;

    @Column(name = "PARAMS")
    private String params;

    @Column(name = "AUTH_INFO")
    private String authInfo;

    @Column(name = "SUBSCRIBER_DATA_TYPE")
    private String subscriberDataType;

    /**
     * JPA never writes this column; its value comes from the database and shows up only when the
     * row is read back.
     */
    @Column(name = "CREATE_DATE", insertable = false, updatable = false)
    private Timestamp createDate;
}
