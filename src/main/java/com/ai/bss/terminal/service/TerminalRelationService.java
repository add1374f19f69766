/*
 * Deletes rows of the res_terminal_rela table by resource id with one native SQL statement.
 */
package com.ai.bss.terminal.service;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 终端关系服务（res_terminal_rela）
 */
@Service
public class TerminalRelationService {

    @Autowired
    EntityManager entityManager;

    @Transactional
    public void deleteBatchRelations(List<Long> resourceIds) {
        // The JPA provider expands the list into the IN clause; only rows whose RESOURCE_ID is
        // listed are removed, and executeUpdate needs the surrounding transaction.
        entityManager.createNativeQuery("DELETE FROM res_terminal_rela WHERE RESOURCE_ID IN (:resourceIds)")
                .setParameter("resourceIds", resourceIds)
                .executeUpdate();
    }
}
