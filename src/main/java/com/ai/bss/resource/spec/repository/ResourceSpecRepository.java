/*
 * Spring Data repository for ResourceSpec that uses only the inherited CRUD lookups.
 */
package com.ai.bss.resource.spec.repository;

import com.ai.bss.resource.spec.model.ResourceSpec;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ResourceSpecRepository extends JpaRepository<ResourceSpec, Long> {
}
