/*
 * JPA entity over rb_cha_spec_val: one allowed value of a characteristic spec, grouped by
 * charSpecId. Terminal reads DISPLAY_VALUE from this table through formulas to get its state
 * labels.
 */
package com.ai.bss.characteristic.spec.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 特征规格值
 */
@Data
@Entity
@Table(name = "rb_cha_spec_val")
public class CharacteristicSpecValue {

    @Id
    @Column(name = "CHA_SPEC_VAL_ID")
    private Long charSpecValueId;

    @Column(name = "CHAR_SPEC_ID")
    private Long charSpecId;

    @Column(name = "CODE")
    private String code;

    @Column(name = "VALUE")
    private String value;

    @Column(name = "DISPLAY_VALUE")
    private String displayValue;
}
