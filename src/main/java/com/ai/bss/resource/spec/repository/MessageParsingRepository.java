/*
 * Spring Data repository; findFirstByMessageSpecId returns one matching parse record, or null when
 * none exists.
 */
package com.ai.bss.resource.spec.repository;

import com.ai.bss.resource.spec.model.MessageParsing;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MessageParsingRepository extends JpaRepository<MessageParsing, Long> {

    MessageParsing findFirstByMessageSpecId(Long messageSpecId);
}
