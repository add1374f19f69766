/*
 * Spring Data repository for terminal events; JpaSpecificationExecutor lets TerminalEventService
 * build its filter at runtime and page the results.
 */
package com.ai.bss.terminal.event.repository;

import com.ai.bss.terminal.event.model.TerminalEvent;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface TerminalEventRepository extends JpaRepository<TerminalEvent, Long>, JpaSpecificationExecutor<TerminalEvent> {
}
