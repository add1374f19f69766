/*
 * JPA entity for a device (terminal): identity, secret, product, states, position, dates and
 * network address, with its characteristic values owned as children. Two formulas turn the state
 * ids into display labels from rb_cha_spec_val, and toJSONString serializes the whole object with
 * fastjson.
 */
package com.ai.bss.terminal.model;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.CascadeType;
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
 * 终端（设备）
 */
@Data
@Entity
@Table(name = "res_terminal")
public class Terminal {

    /**
     * Not generated, so the caller must assign the id before saving.
     */
    @Id
    @Column(name = "RESOURCE_ID")
    private Long resourceId;

    @Column(name = "RESOURCE_NAME")
    private String resourceName;

    @Column(name = "RESOURCE_SECRET")
    private String resourceSecret;

    @Column(name = "SPEC_ID")
    private Long specId;

    @Column(name = "MGMT_STATE")
    private Long mgmtState;

    @Column(name = "RES_STATE")
    private Long resourceState;

    @Column(name = "IMEI")
    private String imei;

    @Column(name = "POSITION_ID")
    private Long positionId;

    @Column(name = "REMARKS")
    private String remarks;

    @Column(name = "CREATE_DATE")
    private Timestamp createDate;

    @Column(name = "DONE_DATE")
    private Timestamp doneDate;

    @Column(name = "VALID_DATE")
    private Timestamp validDate;

    @Column(name = "TERMINAL_SN")
    private String terminalSN;

    @Column(name = "CUST_ID")
    private Long customerId;

    @Column(name = "IOT_APP_TYPE_ID")
    private Long iotAppTypeId;

    @Column(name = "IP")
    private String ip;

    @Column(name = "PORT")
    private String port;

    /**
     * Eager fetch loads all characteristic values with the terminal. Cascade ALL saves and deletes
     * them along with it, and orphanRemoval deletes any value taken out of the list. Change the
     * list in place, because replacing the collection instance breaks Hibernate's orphan tracking.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "RESOURCE_ID")
    private List<TerminalCha> terminalChaList;

    /**
     * Read-only label: RES_STATE holds a CHA_SPEC_VAL_ID, and the subquery fetches that value's
     * display text. mgmtStateDisplay below works the same way for MGMT_STATE.
     */
    @Formula("(select v.DISPLAY_VALUE from rb_cha_spec_val v where v.CHA_SPEC_VAL_ID = RES_STATE)")
    private String resourceStateDisplay;

    @Formula("(select v.DISPLAY_VALUE from rb_cha_spec_val v where v.CHA_SPEC_VAL_ID = MGMT_STATE)")
    private String mgmtStateDisplay;

    public String toJSONString() {
        return JSON.toJSONString(this);
    }
}
