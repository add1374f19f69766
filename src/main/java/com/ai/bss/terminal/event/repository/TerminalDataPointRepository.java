/*
 * Spring Data repository for data points; JpaSpecificationExecutor adds findAll with dynamic
 * Specification criteria for filtered, paged queries.
 */
package com.ai.bss.terminal.event.repository;

import com.ai.bss.terminal.event.model.TerminalDataPoint;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface TerminalDataPointRepository extends JpaRepository<TerminalDataPoint, Long>, JpaSpecificationExecutor<TerminalDataPoint> {
}
