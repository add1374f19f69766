/*
 * JPA entity for a terminal position with a database-generated id; Terminal refers to it by
 * positionId as a plain value. Coordinates are strings and must be parsed before any arithmetic.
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
 * 终端位置
 */
@Data
@Entity
@Table(name = "res_position")
public class TerminalPosition {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "POSITION_ID")
    private Long positionId;

    @Column(name = "LONGITUDE")
    private String longitude;

    @Column(name = "LATITUDE")
    private String latitude;
}
