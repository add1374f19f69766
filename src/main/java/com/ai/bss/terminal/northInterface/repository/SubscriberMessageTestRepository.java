/*
 * Spring Data repository that stores SubscriberMessageTest rows, with the inherited CRUD methods
 * only.
 */
package com.ai.bss.terminal.northInterface.repository;

import com.ai.bss.terminal.northinterface.model.SubscriberMessageTest;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SubscriberMessageTestRepository extends JpaRepository<SubscriberMessageTest, Long> {
}
