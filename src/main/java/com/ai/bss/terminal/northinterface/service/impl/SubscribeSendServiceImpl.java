/*
 * Delivers subscriber messages by HTTP POST or to a Kafka topic, and looks up APISubscriber
 * records through APISubscriberRepository. Both send methods read and write a failure counter
 * through RedisSeqUtils under the same subscriber id. A counter of 3 or more skips the send, a
 * success resets it to 0, and a failed send adds 1. Kafka templates are built once per broker-list
 * string and kept in a map that is shared across calls.
 */
package com.ai.bss.terminal.northinterface.service.impl;

import com.ai.bss.infrastructure.kafka.KafkaProducerConfig;
import com.ai.bss.infrastructure.util.RedisSeqUtils;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminal.northinterface.dto.KafkaParametersDto;
import com.ai.bss.terminal.northinterface.service.SubscribeSendService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.KafkaException;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class SubscribeSendServiceImpl implements SubscribeSendService {
    private static final Logger log = LoggerFactory.getLogger(SubscribeSendServiceImpl.class);

    @Autowired
    APISubscriberRepository apiSubscriberRepository;

    @Override
    public void subscribeSendTerminalInfo() {

    }

    @Override
    public void subscribeSendTerminalFault() {

    }
    @Override
    public void subscribeSendDeviceStatus() { }
    @Override
    public String sendMsgToUrl(String subscriberId,String url, String msg) {
        String status = null;
        HttpEntity body = new StringEntity(msg,"utf-8");
        // Timeouts are in milliseconds: 5000 to get a connection from the manager, 50000 to
        // connect, and 5000 of silence between data packets.
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(5000).setConnectTimeout(50000).setSocketTimeout(5000).build();
        // A new client is built on every call and closed in the finally block.
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("token", "<token>");
        httpPost.setConfig(requestConfig);
        httpPost.setEntity(body);
        HttpResponse httpResponse = null;
        int pushFailureTimes=0;
        try {
            // If the cached value is missing, or the read or the Integer cast throws, the count
            // stays 0 and the send goes ahead.
            if(RedisSeqUtils.getPushFailureTimes(subscriberId)!=null){
                pushFailureTimes=(Integer)RedisSeqUtils.getPushFailureTimes(subscriberId);
            }
        }catch(Exception e) {
            log.error("获取缓存订阅推送失败次数出错",e);
        }
        try {
            //如果推送三次都失败后就不会推送了
            if(pushFailureTimes<3){
                httpResponse = httpClient.execute(httpPost);
                // A response without an entity throws here and lands in the generic catch. That
                // leaves status null and the counter unchanged.
                log.error("It's successful httpResponse======= :"+httpResponse.getEntity().getContent());
                status = httpResponse.getStatusLine().getStatusCode()+"";
                // Only the exact code 200 resets the counter. Any other code, such as 201 or 204,
                // counts as a failure.
                RedisSeqUtils.setPushFailureTimes(subscriberId,"200".equals(status)?0:pushFailureTimes+1);
            }
        } catch (IOException e){
            try {
                // A connection or I/O failure adds one to the count read at the start.
                RedisSeqUtils.setPushFailureTimes(subscriberId,pushFailureTimes+1);
            }catch(Exception re) {
                log.error("缓存订阅推送失败次数出错",re);
            }
            log.error("订阅序号("+subscriberId+")第"+pushFailureTimes+"次 http请求出错!",e);
        }
        catch (Exception ep) {
            log.error("缓存订阅推送失败次数出错",ep);
        } finally {
            // closeQuietly ignores null, which covers the skipped case and the failed case.
            HttpClientUtils.closeQuietly(httpResponse);
            HttpClientUtils.closeQuietly(httpClient);
        }

        log.error("httpResponse======= :"+status);

        // Returns the status code as text, or null when the send was skipped or threw.
        return status;
    }


    /**
     * Templates are keyed by the exact kafkaServers string, so "a:9092,b:9092" and "b:9092,a:9092"
     * get separate templates. Entries are never removed in this class.
     */
    private Map<String, KafkaTemplate> kafkaTemplateMap = new HashMap<>();


    @Override
    public Boolean sendForKafka(String subscriberId,String kafkaServers, String kafkaTopic, String content) {

        KafkaTemplate kafkaTemplate;
        // Lookup and creation happen under the map's lock, so two threads with a new broker list
        // cannot both build a template. The template is cached even if the counter check below
        // then skips the send.
        synchronized (kafkaTemplateMap) {
            kafkaTemplate = kafkaTemplateMap.get(kafkaServers);

            if(kafkaTemplate == null){

                KafkaProducerConfig kafkaProducerConfig = new KafkaProducerConfig(kafkaServers);
                kafkaTemplate = kafkaProducerConfig.kafkaTemplate();
                kafkaTemplateMap.put(kafkaServers,kafkaTemplate);
            }
        }
        int pushFailureTimes=0;
        try {
            if(RedisSeqUtils.getPushFailureTimes(subscriberId)!=null){
                pushFailureTimes=(Integer)RedisSeqUtils.getPushFailureTimes(subscriberId);
            }
        }catch(Exception e) {
            log.error("获取缓存订阅推送失败次数出错",e);
        }
        try {
            //如果推送三次都失败后就不会推送了
            if(pushFailureTimes<3){
                // get() blocks until the broker acknowledges or the send fails, so failures
                // surface here as ExecutionException rather than in a callback.
                Object result = kafkaTemplate.send(kafkaTopic,content).get();
                kafkaTemplate.flush();
                log.error("It's successful send msg to Kafka:"+kafkaServers+"服务器地址以及topic:"+kafkaTopic+" 内容："+content+" 结果"+result);
                RedisSeqUtils.setPushFailureTimes(subscriberId,0);
            }
        } catch (InterruptedException | ExecutionException | KafkaException e){
            try {
                // A failed send adds one to the counter and returns false. Any other exception is
                // only logged and returns false with the counter unchanged.
                RedisSeqUtils.setPushFailureTimes(subscriberId,pushFailureTimes+1);
            }catch(Exception re) {
                log.error("缓存订阅推送失败次数出错",re);
            }
            log.error("订阅序号("+subscriberId+")第"+pushFailureTimes+"次 KAFKA请求出错!",e);
            return false;
        }
        catch (Exception e) {
            log.error(e.getMessage());
            return false;
        }

        // Returns true after a successful send and false when a counter of 3 or more skipped it.
        // The value read before the send decides, so a success with a stored 2 still returns true.
        return pushFailureTimes<3;
    }

    @Override
    public APISubscriber findByParamsAndApiNameAndUrl(String deviceId, String apiName,String url,String subscriberDataType) {
        // The device id is matched as the record's target value, together with the API name, the
        // exact URL and the data type.
        return this.apiSubscriberRepository.findByTargetValueAndApiNameAndUrlAndSubscriberDataType(deviceId,apiName,url,subscriberDataType);
    }

    @Override
    public ArrayList<APISubscriber> findByParamsAndApiName(String deviceId, String apiName) {
        // The device id goes to the repository's resource-id query, not to the target-value
        // queries used by the other lookups.
        return this.apiSubscriberRepository.findByResourceIdAndApiName(deviceId,apiName);
    }

    @Override
    public Long findSubscriberAlarmByIds(String specId, String deviceId) {
        // Device matches come first and spec matches after, so when both have a data-type-4
        // subscriber, the device's subscriber id is returned.
        ArrayList<APISubscriber> apiSubscriberList = this.apiSubscriberRepository.findByTargetValue(deviceId);
        apiSubscriberList.addAll(this.apiSubscriberRepository.findByTargetValue(specId));

        //筛选订阅数据类型为4的订阅关系
        ArrayList<APISubscriber> targetSubscribers = new ArrayList<>();
        for(APISubscriber apiSubscriber : apiSubscriberList) {
            if ("4".equals(apiSubscriber.getSubscriberDataType())) {
                targetSubscribers.add(apiSubscriber);
            }
        }
        if(targetSubscribers.size() == 0){
            return null;
        }
        return targetSubscribers.get(0).getSubscriberId() ;
    }

    @Override
    public APISubscriber findByParamsAndApiNameAndKafkaServersAndKafkaTopic(String deviceId, String apiName,String kafkaServers,String kafkaTopic,String subscriberDataType) {
        // Rebuilds the params JSON exactly as HandleKafkaSubscribe stores it, because the
        // repository compares the whole string.
        KafkaParametersDto kafkaParametersDto = new KafkaParametersDto();
        kafkaParametersDto.setKafkaServers(kafkaServers);
        kafkaParametersDto.setKafkaTopic(kafkaTopic);
        String params = kafkaParametersDto.toJSONString();
        return apiSubscriberRepository.findByTargetValueAndApiNameAndParamsAndSubscriberDataType(deviceId,apiName,params,subscriberDataType);
    }
}
