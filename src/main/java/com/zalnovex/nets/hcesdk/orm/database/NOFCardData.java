package com.zalnovex.nets.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Getter;
import lombok.Setter;

/**
 * A NOF card, in its own table "nof_card", with its NOF card id beside the inherited cardID.
 */
@DatabaseTable(tableName = "nof_card")
@Getter
@Setter
public class NOFCardData extends CardData {

    @DatabaseField(columnName = "nof_card_id")
    public String nofCardID;
}
