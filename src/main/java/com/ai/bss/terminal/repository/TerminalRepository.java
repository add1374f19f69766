/*
 * Spring Data JPA repository for Terminal. Spring derives the IMEI and serial-number lookups from
 * their method names and returns lists, so callers decide what several matches mean.
 * JpaSpecificationExecutor backs the filtered queries that TerminalService builds.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.Terminal;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TerminalRepository extends JpaRepository<Terminal, Long>, JpaSpecificationExecutor<Terminal> {

    List<Terminal> findByImei(String imei);

    List<Terminal> findByTerminalSN(String terminalSN);

    /**
     * Positional parameters ?1 to ?9 follow the argument order, ?1 being the id in the where
     * clause. Every listed column is overwritten, null arguments included, while IMEI, secret,
     * states and creation date are left alone. As a JPQL bulk update it needs an active
     * transaction, skips entities already loaded in the persistence context, and returns the count
     * of rows changed.
     */
    @Modifying
    @Query("update Terminal t set t.resourceName = ?2, t.specId = ?3, t.terminalSN = ?4, t.remarks = ?5, t.ip = ?6, t.port = ?7, "
            + "t.positionId = ?8, t.doneDate = ?9 where t.resourceId = ?1")
    int updateTerminal(Long resourceId, String resourceName, Long specId, String terminalSN, String remarks, String ip,
                       String port, Long positionId, Timestamp doneDate);
}
