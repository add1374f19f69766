/*
 * One contract for turning an APISubscribDto and an API name into a saved APISubscriber, with one
 * implementation per push channel.
 */
package com.ai.bss.terminal.northinterface.service;

import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.northinterface.model.request.APISubscribDto;

public interface HandleSubscribe {

    APISubscriber handleSubscribe(APISubscribDto subscriberDto, String apiName);
}
