/*
 * JPA entity over rb_cha_spec that describes one characteristic (attribute) definition: its name,
 * code, unit, value type and bounds. CharacteristicSpecValue.charSpecId and
 * BusinessSpecCharacteristicUse.charSpecId both refer to its id.
 */
package com.ai.bss.characteristic.spec.model;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 特征规格（属性）
 */
@Data
@Entity
@Table(name = "rb_cha_spec")
public class CharacteristicSpec {

    @Id
    @Column(name = "CHAR_SPEC_ID")
    private Long charSpecId;

    @Column(name = "CHAR_SPEC_NAME")
    private String charSpecName;

    @Column(name = "CODE")
    private String charSpecCode;

    @Column(name = "UNIT_NAME")
    private String unitName;

    /** 01 文本，02 范围，03 数值，06 离散值 */
    @Column(name = "VALUE_TYPE")
    private String valueType;

    /**
     * Lower and upper bounds are kept as strings, so any numeric comparison must parse them first.
     */
    @Column(name = "VALUE_FROM")
    private String valueFrom;

    @Column(name = "VALUE_TO")
    private String valueTo;

    @Column(name = "DONE_DATE")
    private Timestamp doneDate;
}
