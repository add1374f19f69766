/*
 * Spring Data repository for API subscriptions, with lookups by target value, API name and
 * delivery details.
 */
package com.ai.bss.terminal.event.repository;

import com.ai.bss.terminal.event.model.APISubscriber;

import java.util.ArrayList;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface APISubscriberRepository extends JpaRepository<APISubscriber, Long> {

    APISubscriber findBySubscriberId(Long subscriberId);

    /**
     * Returns every subscription whose target value equals the text, whatever the target kind, so
     * a device id and a product id with the same digits both match.
     */
    ArrayList<APISubscriber> findByTargetValue(String targetValue);

    /** 订阅的设备ID即目标值 */
    @Query("select s from APISubscriber s where s.targetValue = ?1 and s.apiName = ?2")
    ArrayList<APISubscriber> findByResourceIdAndApiName(String resourceId, String apiName);

    /**
     * Returns a single row; if more than one row matches, Spring Data throws, so these four fields
     * must identify at most one subscription.
     */
    APISubscriber findByTargetValueAndApiNameAndUrlAndSubscriberDataType(String targetValue, String apiName, String url,
                                                                        String subscriberDataType);

    APISubscriber findByTargetValueAndApiNameAndParamsAndSubscriberDataType(String targetValue, String apiName,
                                                                           String params, String subscriberDataType);
}
