/*
 * Service that finds the parse record for a message spec.
 */
package com.ai.bss.resource.spec.service;

import com.ai.bss.resource.spec.model.MessageParsing;
import com.ai.bss.resource.spec.repository.MessageParsingRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消息解析服务
 */
@Service
public class MessageParsingService {

    @Autowired
    MessageParsingRepository messageParsingRepository;

    /**
     * Uses only messageSpecId from the argument as the probe. The argument must be non-null, and
     * the result is the first match or null.
     */
    public MessageParsing findMessageParsing(MessageParsing messageParsing) {
        return messageParsingRepository.findFirstByMessageSpecId(messageParsing.getMessageSpecId());
    }
}
