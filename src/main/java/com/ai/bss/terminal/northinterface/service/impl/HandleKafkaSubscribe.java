/*
 * Turns a Kafka subscription request into a stored APISubscriber. Its params field holds the
 * broker list and topic as the JSON built by KafkaParametersDto; the type is fixed to KAFKA and no
 * url is set. Both map entries are checked before use. The record is saved through
 * APISubscriberRepository and the repository's result is returned.
 */
package com.ai.bss.terminal.northinterface.service.impl;

import com.ai.bss.infrastructure.util.CheckParamsUtils;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminal.northinterface.dto.KafkaParametersDto;
import com.ai.bss.terminal.northinterface.model.request.APISubscribDto;
import com.ai.bss.terminal.northinterface.service.HandleSubscribe;
import com.ai.bss.terminal.northinterface.service.SubscribeSendService;

import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class HandleKafkaSubscribe implements HandleSubscribe {
    private static final Logger log = LoggerFactory.getLogger(HandleKafkaSubscribe.class);

    @Autowired
    SubscribeSendService subscribeSendService;

    @Autowired
    APISubscriberRepository apiSubscriberRepository;

    @Override
    public APISubscriber handleSubscribe(APISubscribDto subscriberDto,String apiName) {
        // getParameters() must yield a LinkedHashMap. Any other Map type fails this cast, and a
        // null map fails at the first get.
        LinkedHashMap parameters =(LinkedHashMap)subscriberDto.getParameters();
        KafkaParametersDto kafkaParametersDto= new KafkaParametersDto();
        CheckParamsUtils.isEmpty(parameters.get("kafkaServers"), "kafkaServers");
        CheckParamsUtils.isEmpty(parameters.get("kafkaTopic"), "kafkaTopic");
        // If the checks above let a missing entry through, String.valueOf stores the text "null"
        // for it inside the JSON.
        kafkaParametersDto.setKafkaServers(String.valueOf(parameters.get("kafkaServers")));
        kafkaParametersDto.setKafkaTopic(String.valueOf(parameters.get("kafkaTopic"))) ;
        APISubscriber apiSubscriber = new APISubscriber();
        if(!StringUtils.isEmpty(subscriberDto.getSubscriberId())){
            // An id is copied only when one is given. A non-numeric id throws
            // NumberFormatException before anything is saved.
            apiSubscriber.setSubscriberId(Long.parseLong(subscriberDto.getSubscriberId()));// 订阅条目ID
        }
        apiSubscriber.setSubscribeTarget(subscriberDto.getSubscribeTarget());//订阅目标 0-终端,1-产品,2-话题
        apiSubscriber.setTargetValue(subscriberDto.getTargetValue());// 订阅的目标值，设备ID、话题、规则引擎等
        apiSubscriber.setSubscriberName(subscriberDto.getCustomerId());// 订阅人名字
        apiSubscriber.setServiceName("SubscribeSendService");//组件类型
        apiSubscriber.setApiName(apiName);// 接口名称
        apiSubscriber.setSubscriberDataType(subscriberDto.getSubscriberDataType());
        // SubscribeSendServiceImpl.findByParamsAndApiNameAndKafkaServersAndKafkaTopic rebuilds
        // this JSON and compares it as a whole string. Any change to how it is built here must
        // also be made there.
        apiSubscriber.setParams(kafkaParametersDto.toJSONString());//参数栏
        apiSubscriber.setType("KAFKA");// 推送类型
        apiSubscriber.setAuthInfo("0");// 鉴权结构体
        apiSubscriber = this.apiSubscriberRepository.save(apiSubscriber);// 直接保存就可以了
        return apiSubscriber ;
    }
}
