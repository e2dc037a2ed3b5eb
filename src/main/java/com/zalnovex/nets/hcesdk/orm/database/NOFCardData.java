package com.zalnovex.nets.hcesdk.orm.database;

import dg.e_2;

import lombok.Getter;
import lombok.Setter;
import mg.a_2;

/**
 * A NOF card, in its own table "nof_card", with its NOF card id beside the inherited cardID.
 */
@a_2(tableName = "nof_card")
@Getter
@Setter
public class NOFCardData extends CardData {

    @e_2(columnName = "nof_card_id")
    public String nofCardID;
}
