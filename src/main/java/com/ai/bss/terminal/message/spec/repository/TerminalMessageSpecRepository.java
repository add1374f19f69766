/*
 * Spring Data repository with derived queries on message specs by spec id, topic and product.
 */
package com.ai.bss.terminal.message.spec.repository;

import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TerminalMessageSpecRepository extends JpaRepository<TerminalMessageSpec, Long> {

    TerminalMessageSpec findFirstBySpecIdAndResourceSpecId(Long specId, Long resourceSpecId);

    TerminalMessageSpec findFirstByMessageTopicAndResourceSpecId(String messageTopic, Long resourceSpecId);

    /**
     * Or query: a spec matches when either condition holds. With a null topic, the topic side
     * would become IS NULL, so the service calls findByResourceSpecId in that case instead.
     */
    List<TerminalMessageSpec> findByMessageTopicOrResourceSpecId(String messageTopic, Long resourceSpecId);

    List<TerminalMessageSpec> findByResourceSpecId(Long resourceSpecId);
}
