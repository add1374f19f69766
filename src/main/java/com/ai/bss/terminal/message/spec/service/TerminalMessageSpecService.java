/*
 * Service that looks up message specs by id, by topic within a product, or as a combined
 * topic-or-product list.
 */
package com.ai.bss.terminal.message.spec.service;

import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.repository.TerminalMessageSpecRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消息规格服务
 */
@Service
public class TerminalMessageSpecService {

    @Autowired
    TerminalMessageSpecRepository terminalMessageSpecRepository;

    /**
     * A null id returns null without a query, and a missing row also returns null.
     */
    public TerminalMessageSpec findBySpecId(Long specId) {
        return specId == null ? null : terminalMessageSpecRepository.findById(specId).orElse(null);
    }

    /**
     * Returns the spec only if it belongs to the given product, otherwise null; since specId is
     * the key, at most one row can match.
     */
    public TerminalMessageSpec findBySpecIdAndResourceSpecId(Long specId, Long resourceSpecId) {
        return terminalMessageSpecRepository.findFirstBySpecIdAndResourceSpecId(specId, resourceSpecId);
    }

    public TerminalMessageSpec findByMessageTopicAndResoureSpecId(String messageTopic, Long resourceSpecId) {
        return terminalMessageSpecRepository.findFirstByMessageTopicAndResourceSpecId(messageTopic, resourceSpecId);
    }

    /**
     * 话题为该话题、或属于该产品的消息规格；没有话题时只取该产品的消息规格
     */
    public List<TerminalMessageSpec> findByMessageTopicOrResoureSpecId(String messageTopic, Long resourceSpecId) {
        // A null topic falls back to the product-only query. Otherwise specs of other products on
        // the same topic are included too, for example topic uploadAlarm with product 7 also
        // returns the uploadAlarm specs of other products.
        return messageTopic == null ? terminalMessageSpecRepository.findByResourceSpecId(resourceSpecId)
                : terminalMessageSpecRepository.findByMessageTopicOrResourceSpecId(messageTopic, resourceSpecId);
    }
}
