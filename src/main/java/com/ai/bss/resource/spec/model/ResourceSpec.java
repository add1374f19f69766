/*
 * JPA entity for a product (resource spec) with its key, its physical protocol and the
 * characteristics it uses.
 */
package com.ai.bss.resource.spec.model;

import com.ai.bss.business.spec.model.BusinessSpecCharacteristicUse;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import org.hibernate.annotations.Formula;

/**
 * 产品（资源规格），名称取自 cb_spec
 */
@Data
@Entity
@Table(name = "res_resource_spec")
public class ResourceSpec {

    @Id
    @Column(name = "SPEC_ID")
    private Long specId;

    /**
     * Read-only: Hibernate evaluates this subquery on each load, matching cb_spec on this row's
     * SPEC_ID, and setting the field never writes it back.
     */
    @Formula("(select s.SPEC_NAME from cb_spec s where s.SPEC_ID = SPEC_ID)")
    private String specName;

    @Column(name = "PRODUCT_KEY")
    private String productKey;

    @Column(name = "PHYSICAL_PROTOCOL")
    private Long physicalProtocol;

    /**
     * EAGER fetch loads every characteristic use together with the spec; the SPEC_ID join column
     * lives on res_spec_cha_use.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "SPEC_ID")
    private List<BusinessSpecCharacteristicUse> businessSpecCharacteristicUses;
}
