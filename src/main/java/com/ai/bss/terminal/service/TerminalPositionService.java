/*
 * Thin service over TerminalPositionRepository that saves positions and reads one by id.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.terminal.model.TerminalPosition;
import com.ai.bss.terminal.repository.TerminalPositionRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 终端位置服务
 */
@Service
public class TerminalPositionService {

    @Autowired
    TerminalPositionRepository terminalPositionRepository;

    public TerminalPosition saveTerminalPosition(TerminalPosition terminalPosition) {
        return terminalPositionRepository.save(terminalPosition);
    }

    public TerminalPosition findByPositionId(Long positionId) {
        // findById refuses a null id with IllegalArgumentException, so a device without a position
        // yields null here; an id with no row also yields null.
        return positionId == null ? null : terminalPositionRepository.findById(positionId).orElse(null);
    }
}
