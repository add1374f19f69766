/*
 * Declares delivery of subscriber messages over HTTP or to Kafka, and lookups of stored
 * APISubscriber records by target, API name and channel settings. SubscribeSendServiceImpl
 * implements it, and both send methods share one failure counter per subscriber id.
 */
package com.ai.bss.terminal.northinterface.service;

import com.ai.bss.terminal.event.model.APISubscriber;

import java.util.ArrayList;

public interface SubscribeSendService {
    void subscribeSendTerminalInfo();

    void subscribeSendTerminalFault();
    void subscribeSendDeviceStatus();

    String sendMsgToUrl(String subscriberId, String url, String msg);
    Boolean sendForKafka(String subscriberId, String kafkaServers, String kafkaTopic, String content);

    /**
     * 根据设备ID和接口名称和建立连接url去查对应关系
     * @param deviceId
     * @param apiName
     * @param url
     * @param subscriberDataType
     * @return
     */
    APISubscriber findByParamsAndApiNameAndUrl(String deviceId, String apiName,String url,String subscriberDataType);

    /**
     * This is the Kafka counterpart of the URL lookup. The servers and topic are matched through
     * the JSON params string that the Kafka subscribe handler stores.
     */
    APISubscriber findByParamsAndApiNameAndKafkaServersAndKafkaTopic(String deviceId, String apiName,String kafkaServers,String kafkaTopic,String subscriberDataType);

    /**
     * 根据设备ID和接口名称去查对应关系
     * @param apiName
     * @param deviceId
     * @return
     */
    ArrayList<APISubscriber> findByParamsAndApiName(String deviceId,String apiName);

    /**
     * Returns the id of the first subscriber with data type 4 on the device or its spec, or null
     * if there is none.
     */
    Long findSubscriberAlarmByIds(String specId, String deviceId);
}
