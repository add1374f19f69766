/*
 * Delivers terminal messages (business alarms, parsed data points or raw events) to API
 * subscribers over HTTP or Kafka. handleMessage reads a JSON string, decides the record kind from
 * which key is present and resolves the message spec to a topic. getAPISubscribers then gathers
 * subscribers registered against the device ID and against the product ID and keeps those whose
 * API name fits the topic. A subscriber receives the record only when its data type code matches
 * the record kind, and delivery goes through handleMessageForEverySub to SubscribeSendService,
 * which does the actual HTTP or Kafka send.
 */
package com.ai.bss.terminal.northinterface.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.resource.spec.model.MessageParsing;
import com.ai.bss.resource.spec.service.MessageParsingService;
import com.ai.bss.terminal.event.dto.TerminalDataPointDto;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.model.TerminalBssAlarm;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminal.event.service.TerminalEventParseESService;
import com.ai.bss.terminal.event.service.TerminalEventService;
import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.ai.bss.terminal.northinterface.dto.KafkaParametersDto;
import com.ai.bss.terminal.northinterface.service.SubscribeSendService;
import com.ai.bss.terminal.northinterface.service.TerminalNorthInterfaceService;
import com.ai.bss.terminal.northinterface.service.TerminalSubscribePushService;
import com.ai.bss.terminal.service.TerminalDataPointService;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose collaborators are all field-injected, so it only works when created by the
 * container and not with new.
 */
@Service
@Configuration
public class TerminalSubscribePushServiceImpl implements TerminalSubscribePushService {
    private static final Logger log = LoggerFactory.getLogger(TerminalSubscribePushServiceImpl.class);

    @Autowired
    SubscribeSendService subscribeSendService;

    @Autowired
    TerminalEventService terminalEventService;

    @Autowired
    TerminalNorthInterfaceService terminalNorthInterfaceService;

    @Autowired
    TerminalMessageSpecService terminalMessageSpecService;

    @Autowired
    MessageParsingService messageParsingService;

    @Autowired
    TerminalDataPointService terminalDataPointService;

    @Autowired
    TerminalEventParseESService terminalEventParseESService;

    @Autowired
    APISubscriberRepository apiSubscriberRepository;

    /**
     * Validates all three arguments before any lookup and reports each failure as a BaseException.
     * The blank check runs before the integer check, so a missing ID reports "not null" rather
     * than "illegal".
     */
    @Override
    public ArrayList<APISubscriber> getAPISubscribers(String deviceId, String resourceSpecId, String apiName) {
        if (deviceId == null || StringUtils.isEmpty(deviceId)) {
            throw new BaseException(ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        if (!CommonUtils.isInteger(deviceId)) {
            throw new BaseException(ExceptionMsgConsts.illegalParam("设备ID"));
        }
        if (resourceSpecId == null || StringUtils.isEmpty(resourceSpecId)) {
            throw new BaseException(ExceptionMsgConsts.paramNotNull("产品ID"));
        }
        if (!CommonUtils.isInteger(resourceSpecId)) {
            throw new BaseException(ExceptionMsgConsts.illegalParam("产品ID"));
        }
        if (apiName == null || StringUtils.isEmpty(apiName)) {
            throw new BaseException(ExceptionMsgConsts.paramNotNull("事件类型"));
        }
        //判断订阅列表中，是否有对应该设备、产品或API的申请记录

        ArrayList<APISubscriber> apiSubscriberList = this.findByParams(deviceId);
        // Device-level subscriptions come first and product-level ones are appended after them;
        // there is no de-duplication step.
        apiSubscriberList.addAll(this.findByParams(resourceSpecId));
        ArrayList<APISubscriber> targetSubscribers = new ArrayList<>();//传的参数与主题是否想等，
        for (APISubscriber apiSubscriber : apiSubscriberList) {
            // A subscriber matches on an exact, case-sensitive API name, or unconditionally when
            // apiName is any case-insensitive substring of ONLINE-OFFLINE. For example, "online"
            // upper-cases to ONLINE, which ONLINE-OFFLINE contains, so every subscriber found is
            // kept whatever its own API name.
            if (apiName.equals(apiSubscriber.getApiName()) || "online-offline".toUpperCase().contains(apiName.toUpperCase())) {
                targetSubscribers.add(apiSubscriber);

            }
        }

        return targetSubscribers;
    }

    @Override
    public void handleMessage(String content) {

        JSONObject jsonObject = JSONObject.parseObject(content);
        TerminalEvent terminalEvent = null;
        TerminalDataPoint terminalDataPoint = null;
        TerminalBssAlarm terminalBssAlarm = null;
        Long eventSpecId = null, resourceSpecId = null, resourceId = null;
        String subscriberDataType = "";
        //1.原始数据  2.解析后数据  4.业务告警数据
        if (jsonObject.get("warnId") != null) {//告警
            terminalBssAlarm = jsonObject.toJavaObject(TerminalBssAlarm.class);
            //终端告警
            eventSpecId = terminalBssAlarm.getEventSpecId();
            resourceSpecId = terminalBssAlarm.getResourceSpecId();
            resourceId = terminalBssAlarm.getResourceId();
            subscriberDataType = terminalBssAlarm.getSubscriberDataType();
        } else if (jsonObject.get("dataPointId") != null) {//数据端
            terminalDataPoint = jsonObject.toJavaObject(TerminalDataPoint.class);
            //终端解析数据点
            eventSpecId = terminalDataPoint.getEventSpecId();
            resourceSpecId = terminalDataPoint.getResourceSpecId();
            resourceId = terminalDataPoint.getResourceId();
            subscriberDataType = terminalDataPoint.getSubscriberDataType();
        } else {//原始数据
            terminalEvent = jsonObject.toJavaObject(TerminalEvent.class);
            //终端元事件
            eventSpecId = terminalEvent.getEventSpecId();
            resourceSpecId = terminalEvent.getResourceSpecId();
            resourceId = terminalEvent.getResourceId();
            subscriberDataType = terminalEvent.getSubscriberDataType();
        }

        //1.查询消息内容Bean: TerminalMessageSpec，通过eventSpec_ID 和产品ID
        TerminalMessageSpec terminalMessageSpec = terminalMessageSpecService.findBySpecIdAndResourceSpecId(eventSpecId, resourceSpecId);
        if (terminalMessageSpec == null) {
            log.error("消息内容错误，未找到 TerminalMessageSpec");
            return;
        }
        //同一个主题不同的下行或上行消息，topic是一样的
        TerminalMessageSpec terminalMessageSpecUp = terminalMessageSpecService.findBySpecId(terminalMessageSpec.getUpSpecId());
        if (terminalMessageSpecUp != null) {
            terminalMessageSpec = terminalMessageSpecUp;
        }
        // The Long IDs are turned into text by concatenation, so a null ID becomes the text null
        // and is validated as such.
        ArrayList<APISubscriber> apiSubscriberList = getAPISubscribers(resourceId + "", resourceSpecId + "", terminalMessageSpec.getMessageTopic());
        // Finding no subscriber is treated as an error and thrown, unlike a missing spec, which
        // only logs.
        if (apiSubscriberList == null || apiSubscriberList.size() == 0) {
            throw new BaseException(ExceptionMsgConsts.paramNotExist("订阅服务"));
        }
        // Codes 1, 2 and 4 stand for raw, parsed and alarm data. Because only one record variable
        // is set, at most one branch sends per subscriber, and a subscriber whose code does not
        // match the record kind is skipped silently.
        for (APISubscriber apiSubscriber : apiSubscriberList) {
            Boolean result = false;
            if (apiSubscriber.getSubscriberDataType().equals("1") && terminalEvent != null) {
                result = handleMessageForEverySub(apiSubscriber, JSONObject.toJSONString(terminalEvent));
                log.debug("推送原始数据：" + JSONObject.toJSONString(terminalEvent));
            }
            if (apiSubscriber.getSubscriberDataType().equals("2") && terminalDataPoint != null) {
                result = handleMessageForEverySub(apiSubscriber, JSONObject.toJSONString(terminalDataPoint));
                log.debug("推送解析后数据：" + JSONObject.toJSONString(terminalDataPoint));
            }
            if (apiSubscriber.getSubscriberDataType().equals("4") && terminalBssAlarm != null) {
                result = handleMessageForEverySub(apiSubscriber, JSONObject.toJSONString(terminalBssAlarm));
                log.debug("推送业务告警数据：" + JSONObject.toJSONString(terminalBssAlarm));
            }
            if (Boolean.TRUE.equals(result)) {
                //推送成功
            }
        }
    }

    /**
     * The target value is either a device ID or a product ID as text. The list returned must be
     * mutable, because getAPISubscribers appends to it with addAll.
     */
    private ArrayList<APISubscriber> findByParams(String targetValue) {
        //服务资源：设备ID、产品ID
        return apiSubscriberRepository.findByTargetValue(targetValue);
    }


    //对每个订阅服务进行服务推送（传递过来的数据是JSON格式）
    private Boolean handleMessageForEverySub(APISubscriber apiSubscriber, String msgJsonString) {
        // The type is compared in upper case, so "http" and "Kafka" both match. Any other type
        // sends nothing and returns null.
        String pushWay = apiSubscriber.getType();//HTTP、KAFKA
        Boolean result = null;
        switch (pushWay.toUpperCase()) {
            case "HTTP":
                result = sendForHttp(apiSubscriber.getSubscriberId() + "", apiSubscriber.getUrl(), msgJsonString);
                break;
            case "KAFKA":
                String params = apiSubscriber.getParams();
                // For Kafka the subscriber's params hold a JSON object that maps onto
                // KafkaParametersDto, which supplies the broker list and the topic.
                JSONObject jsonObject = JSONObject.parseObject(params);
                KafkaParametersDto kafkaParametersDto = jsonObject.toJavaObject(KafkaParametersDto.class);
                result = sendForKafka(apiSubscriber.getSubscriberId() + "", kafkaParametersDto.getKafkaServers(),
                        kafkaParametersDto.getKafkaTopic(), msgJsonString);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Takes a raw event rather than a ready JSON string. Code 1 on the subscriber, or code 3 on
     * the event, sends the event's own JSON. Code 2 instead fetches the event's parsed data point
     * by event ID and sends its result field. It returns false when that data point or its result
     * is absent, and null for an unknown push type or any other code.
     */
    private Boolean handleMessageForEverySub(APISubscriber apiSubscriber, TerminalEvent terminalEvent) {
        String pushWay = apiSubscriber.getType();//HTTP、KAFKA
        Boolean result = null;
        if (apiSubscriber.getSubscriberDataType().equals("1") || terminalEvent.getSubscriberDataType().equals("3")) {
            //原始数据处理
            //推送终端上行消息到API订阅者
            switch (pushWay.toUpperCase()) {
                case "HTTP":
                    result = sendForHttp(apiSubscriber.getSubscriberId() + "", apiSubscriber.getUrl(), terminalEvent.toJSONString());
                    break;
                case "KAFKA":
                    String params = apiSubscriber.getParams();
                    JSONObject jsonObject = JSONObject.parseObject(params);
                    KafkaParametersDto kafkaParametersDto = jsonObject.toJavaObject(KafkaParametersDto.class);
                    result = sendForKafka(apiSubscriber.getSubscriberId() + "", kafkaParametersDto.getKafkaServers(),
                            kafkaParametersDto.getKafkaTopic(), terminalEvent.toJSONString());
                    break;
                default:
                    break;
            }
        } else if (apiSubscriber.getSubscriberDataType().equals("2")) {
            //数据解析后
            //数据解析
            MessageParsing messageParsing = new MessageParsing();
            messageParsing.setMessageSpecId(terminalEvent.getResourceSpecId());
            messageParsing = messageParsingService.findMessageParsing(messageParsing);

            TerminalDataPointDto terminalDataPointDto = new TerminalDataPointDto();
            terminalDataPointDto.setTerminalEventId(terminalEvent.getTerminalEventId());
            JSONObject terminalDataPoint = terminalEventParseESService.findTerminalDataPointESDetail(terminalDataPointDto);//查询事件解析数据点
            // Both the lookup result and its result field must exist before sending; otherwise the
            // method returns false without pushing.
            if (terminalDataPoint == null || terminalDataPoint.get("result") == null) {
                log.error("解析数据不存在");
                return false;
            }
            //推送终端上行消息到API订阅者
            switch (pushWay.toUpperCase()) {
                case "HTTP":
                    result = sendForHttp(apiSubscriber.getSubscriberId() + "", apiSubscriber.getUrl(), terminalDataPoint.get("result").toString());
                    break;
                case "KAFKA":
                    String params = apiSubscriber.getParams();
                    JSONObject jsonObject = JSONObject.parseObject(params);
                    KafkaParametersDto kafkaParametersDto = jsonObject.toJavaObject(KafkaParametersDto.class);
                    result = sendForKafka(apiSubscriber.getSubscriberId() + "", kafkaParametersDto.getKafkaServers(),
                            kafkaParametersDto.getKafkaTopic(), terminalDataPoint.get("result").toString());
                    break;
                default:
                    break;
            }
            log.error("推送后数据：" + terminalDataPoint.get("result").toString());
        }


        return result;
    }


    //发送Kafka信息MQ
    private Boolean sendForKafka(String subscriberId, String kafkaServers, String kafkaTopic, String content) {
        return subscribeSendService.sendForKafka(subscriberId, kafkaServers, kafkaTopic, content);
    }

    //发送Http请求
    Boolean sendForHttp(String subscriberId, String url, String content) {
        log.info("订阅推送地址：" + url);
        String resultStr = subscribeSendService.sendMsgToUrl(subscriberId, url, content);
        // The null check comes first so that a null response gives false instead of failing on
        // equals.
        if (resultStr != null && resultStr.equals("200")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates straight to the north-interface service, and that service's result is returned as
     * is.
     */
    @Override
    public Long findEventspecIdByDeviceIdAndTopic(Long deviceId, String messageTopic) {
        return terminalNorthInterfaceService.findEventspecIdByDeviceIdAndTopic(deviceId, messageTopic);
    }

}
