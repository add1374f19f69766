/*
 * Service that wraps the characteristic spec repository for batch lookup by id.
 */
package com.ai.bss.characteristic.spec.service;

import com.ai.bss.characteristic.spec.model.CharacteristicSpec;
import com.ai.bss.characteristic.spec.repository.CharacteristicSpecRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 特征规格服务
 */
@Service
public class CharacteristicSpecService {

    @Autowired
    CharacteristicSpecRepository characteristicSpecRepository;

    /**
     * Fetches the specs for the given ids in one query; ids with no row are simply absent, so the
     * result can be shorter than the input.
     */
    public List<CharacteristicSpec> findAllCharacteristicSpecs(List<Long> charSpecIds) {
        return characteristicSpecRepository.findAllById(charSpecIds);
    }
}
