/*
 * JPA entity for one characteristic value of a terminal: the characteristic spec id and its string
 * value. It maps no RESOURCE_ID field; Terminal's one-to-many join column fills that column.
 */
package com.ai.bss.terminal.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 终端特征值
 */
@Data
@Entity
@Table(name = "res_terminal_cha")
public class TerminalCha {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "TERMINAL_CHA_ID")
    private Long terminalChaId;

    @Column(name = "CHA_SPEC_ID")
    private Long chaSpecId;

    @Column(name = "VALUE")
    private String value;
}
