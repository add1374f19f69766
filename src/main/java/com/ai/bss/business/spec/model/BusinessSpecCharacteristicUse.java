/*
 * JPA entity over res_spec_cha_use that links a characteristic use to a characteristic spec id.
 * ResourceSpec loads these rows eagerly through the SPEC_ID column of this table.
 */
package com.ai.bss.business.spec.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 产品使用的特征规格
 */
@Data
@Entity
@Table(name = "res_spec_cha_use")
public class BusinessSpecCharacteristicUse {

    @Id
    @Column(name = "SPEC_CHA_USE_ID")
    private Long specChaUseId;

    /**
     * Refers to CharacteristicSpec.charSpecId as a plain id, not a mapped relation.
     */
    @Column(name = "CHAR_SPEC_ID")
    private Long charSpecId;
}
