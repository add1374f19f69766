/*
 * Service that reads characteristic spec values either one at a time by id or as the full set
 * belonging to one spec.
 */
package com.ai.bss.characteristic.spec.service;

import com.ai.bss.characteristic.spec.model.CharacteristicSpecValue;
import com.ai.bss.characteristic.spec.repository.CharacteristicSpecValueRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 特征规格值服务
 */
@Service
public class CharacteristicSpecValueService {

    @Autowired
    CharacteristicSpecValueRepository characteristicSpecValueRepository;

    /**
     * A null id returns null without touching the repository, because findById rejects null; a
     * missing row also yields null rather than an exception.
     */
    public CharacteristicSpecValue acquireCharacteristicSpecValue(Long charSpecValueId) {
        return charSpecValueId == null ? null : characteristicSpecValueRepository.findById(charSpecValueId).orElse(null);
    }

    /**
     * Passes straight through; callers get an empty list, not null, when the spec has no values.
     */
    public List<CharacteristicSpecValue> findBusinessSpecValueByCharSpecId(Long charSpecId) {
        return characteristicSpecValueRepository.findByCharSpecId(charSpecId);
    }
}
