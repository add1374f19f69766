/*
 * Service that fetches a single product spec by id.
 */
package com.ai.bss.resource.spec.service;

import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.resource.spec.repository.ResourceSpecRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 产品服务
 */
@Service
public class ResourceSpecService {

    @Autowired
    ResourceSpecRepository resourceSpecRepository;

    /**
     * A null id returns null before the repository is called, and an unknown id also returns null.
     * The loaded spec comes with its eager characteristic uses.
     */
    public ResourceSpec findResourceSpecSimpleBySpecId(Long specId) {
        return specId == null ? null : resourceSpecRepository.findById(specId).orElse(null);
    }
}
