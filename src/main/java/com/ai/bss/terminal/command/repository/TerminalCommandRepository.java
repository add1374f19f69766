/*
 * Spring Data repository for terminal commands.
 */
package com.ai.bss.terminal.command.repository;

import com.ai.bss.terminal.command.model.TerminalCommand;

import java.sql.Timestamp;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TerminalCommandRepository extends JpaRepository<TerminalCommand, Long> {

    /**
     * Derived query: the commands of one device whose eventTime lies between start and end, both
     * ends inclusive, paged and sorted by the given Pageable.
     */
    Page<TerminalCommand> findByResourceIdAndEventTimeBetween(Long resourceId, Timestamp startTime, Timestamp endTime, Pageable pageable);
}
