package com.zalnovex.nets.hcesdk.orm.database;

import dg.e_2;

import lombok.Getter;
import lombok.Setter;
import mg.a_2;

/**
 * One key-value row of table "system_param".
 */
@a_2(tableName = "system_param")
@Getter
@Setter
public class SystemParamData {

    @e_2(generatedId = true, columnName = "id")
    public long id;

    @e_2(columnName = "parameter")
    public String parameter;

    @e_2(columnName = "value")
    public String value;

    public SystemParamData() {
    }

    public SystemParamData(String parameter, String value) {
        this.parameter = parameter;
        this.value = value;
    }
}
