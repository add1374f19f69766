/*
 * Spring Data repository for CharacteristicSpecValue; findByCharSpecId is derived into a query
 * that returns every value of one spec.
 */
package com.ai.bss.characteristic.spec.repository;

import com.ai.bss.characteristic.spec.model.CharacteristicSpecValue;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CharacteristicSpecValueRepository extends JpaRepository<CharacteristicSpecValue, Long> {

    List<CharacteristicSpecValue> findByCharSpecId(Long charSpecId);
}
