/*
 * Reads, creates, validates, updates and deletes Terminal entities through TerminalRepository. A
 * new device takes its id from findResourceSecret and is stored by addTerminal, which stamps the
 * creation time and default states. checkIMEI and checkTerminalSN test uniqueness before a save or
 * update, and updateTerminalViaSQL writes edits with the repository's bulk update. findTerminal
 * builds a JPA Specification from an optional product id and id list, sorts newest first, and
 * writes the total into a passed PageInfo.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.model.ResourceSecret;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.repository.TerminalRepository;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.persistence.criteria.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 终端服务
 */
@Service
public class TerminalService {

    /** 新注册设备的资源状态、管理状态（rb_cha_spec_val，见 data.sql） */
    private static final Long DEFAULT_RES_STATE = 1001L;
    /**
     * The tests store devices with these two values and read them back as 离线 and 正常.
     */
    private static final Long DEFAULT_MGMT_STATE = 1011L;

    @Autowired
    TerminalRepository terminalRepository;

    public Terminal findTerminalSimpleByResoureId(Long resourceId) {
        // findById refuses a null id, hence the guard; an unknown id also gives null.
        return resourceId == null ? null : terminalRepository.findById(resourceId).orElse(null);
    }

    public Terminal findTerminalByResoureId(Long resourceId) {
        // Same lookup as findTerminalSimpleByResoureId; both return the bare entity.
        return findTerminalSimpleByResoureId(resourceId);
    }

    public Terminal findTerminalByImei(String imei) {
        List<Terminal> terminals = terminalRepository.findByImei(imei);
        // Several rows may share an IMEI; only the first returned is used, with no order
        // requested, and null comes back when there is none.
        return terminals.isEmpty() ? null : terminals.get(0);
    }

    public List<Terminal> findTerminal(TerminalDto terminalDto) {
        return findTerminal(terminalDto, null);
    }

    /**
     * 按产品ID、设备ID列表查询设备，分页时回填总数
     */
    public List<Terminal> findTerminal(TerminalDto terminalDto, PageInfo pageInfo) {
        // Each filter is added only when it is set; cb.and of no predicates is always true, so an
        // empty TerminalDto matches every terminal.
        Specification<Terminal> specification = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (terminalDto.getSpecId() != null) {
                predicates.add(cb.equal(root.get("specId"), terminalDto.getSpecId()));
            }
            if (terminalDto.getResourceIdList() != null && !terminalDto.getResourceIdList().isEmpty()) {
                predicates.add(root.get("resourceId").in(terminalDto.getResourceIdList()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        Sort sort = new Sort(Sort.Direction.DESC, "createDate");
        // Without a PageInfo all matches come back in one sorted list; with one, PageRequest.of
        // counts pages from zero, so page 0 holds the newest pageSize rows.
        if (pageInfo == null) {
            return terminalRepository.findAll(specification, sort);
        }
        Page<Terminal> page = terminalRepository.findAll(specification,
                PageRequest.of(pageInfo.getPageNumber(), pageInfo.getPageSize(), sort));
        // The total of all matches, not only this page, is written back into the caller's
        // PageInfo.
        pageInfo.setTotalNumber(page.getTotalElements());
        return page.getContent();
    }

    /**
     * 生成未被占用的设备ID和随机密钥
     */
    public ResourceSecret findResourceSecret() {
        long resourceId;
        do {
            // The bounds give an id of exactly 11 digits, from 10000000000 to 99999999999; drawing
            // repeats until no terminal has that id. The id is only checked here, not stored.
            resourceId = ThreadLocalRandom.current().nextLong(10000000000L, 100000000000L);
        } while (terminalRepository.existsById(resourceId));
        ResourceSecret resourceSecret = new ResourceSecret();
        resourceSecret.setResourceId(resourceId + "");
        // A random UUID without its four hyphens leaves 32 hex characters.
        resourceSecret.setResourceSecret(UUID.randomUUID().toString().replace("-", ""));
        return resourceSecret;
    }

    public Terminal addTerminal(Terminal terminal) {
        // Creation time and both states are overwritten, whatever the caller set.
        terminal.setCreateDate(new Timestamp(System.currentTimeMillis()));
        terminal.setResourceState(DEFAULT_RES_STATE);
        terminal.setMgmtState(DEFAULT_MGMT_STATE);
        return terminalRepository.save(terminal);
    }

    /**
     * @return 0 合法；1 长度不在15-17位；2 已被其他设备使用
     */
    public int checkIMEI(Terminal terminal) {
        String imei = terminal.getImei();
        // imei must not be null. The bounds are inclusive, so 15 to 17 characters pass and "86300"
        // (length 5) returns 1; digits are not checked here.
        if (imei.length() < 15 || imei.length() > 17) {
            return 1;
        }
        // A match with the same resource id is the device itself and is allowed, so an update may
        // keep its IMEI; for a new terminal with a null id, any match returns 2.
        for (Terminal other : terminalRepository.findByImei(imei)) {
            if (!other.getResourceId().equals(terminal.getResourceId())) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * @return 序列号未被其他设备使用时为true
     */
    public boolean checkTerminalSN(Terminal terminal) {
        // Same rule as checkIMEI: only a serial number held by a different resource id counts as
        // taken.
        for (Terminal other : terminalRepository.findByTerminalSN(terminal.getTerminalSN())) {
            if (!other.getResourceId().equals(terminal.getResourceId())) {
                return false;
            }
        }
        return true;
    }

    @Transactional
    public void updateTerminalViaSQL(Terminal terminal) {
        // Every field passed is written, so a null remark or position clears its column, and
        // doneDate is set to now. The changed-row count is dropped, so an unknown id changes
        // nothing and raises no error.
        terminalRepository.updateTerminal(terminal.getResourceId(), terminal.getResourceName(), terminal.getSpecId(),
                terminal.getTerminalSN(), terminal.getRemarks(), terminal.getIp(), terminal.getPort(),
                terminal.getPositionId(), new Timestamp(System.currentTimeMillis()));
    }

    @Transactional
    public void deleteTerminal(Long resourceId) {
        // An unknown id is ignored; a null id makes findById throw.
        terminalRepository.findById(resourceId).ifPresent(terminalRepository::delete);
    }

    @Transactional
    public void deleteBatchTerminal(List<Long> resourceIds) {
        // findAllById skips ids with no row. TerminalRelationService.deleteBatchRelations removes
        // the res_terminal_rela rows for the same id list.
        terminalRepository.deleteAll(terminalRepository.findAllById(resourceIds));
    }
}
