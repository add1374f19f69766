/*
 * Spring Data repository for CharacteristicSpec, keyed by Long and using only the inherited CRUD
 * methods.
 */
package com.ai.bss.characteristic.spec.repository;

import com.ai.bss.characteristic.spec.model.CharacteristicSpec;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CharacteristicSpecRepository extends JpaRepository<CharacteristicSpec, Long> {
}
