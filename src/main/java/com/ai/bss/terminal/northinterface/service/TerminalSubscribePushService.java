/*
 * Declares subscriber lookup by device, spec and API name, handling of a raw string payload, and
 * event-spec lookup by device and topic.
 */
package com.ai.bss.terminal.northinterface.service;

import com.ai.bss.terminal.event.model.APISubscriber;

import java.util.ArrayList;

public interface TerminalSubscribePushService {
    ArrayList<APISubscriber> getAPISubscribers(String deviceId,String resourceSpecId,String apiName);

    void handleMessage(String payload);
    Long findEventspecIdByDeviceIdAndTopic(Long deviceId,String topic);
}
