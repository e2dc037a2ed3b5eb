/*
 * Maps a parameter name and its value, both strings, to a row of table "system_param"; the
 * database generates the id on insert.
 */
package com.zalnovex.nets.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Getter;
import lombok.Setter;

/**
 * One key-value row of table "system_param".
 */
@DatabaseTable(tableName = "system_param")
@Getter
@Setter
public class SystemParamData {

    @DatabaseField(generatedId = true, columnName = "id")
    public long id;

    @DatabaseField(columnName = "parameter")
    public String parameter;

    @DatabaseField(columnName = "value")
    public String value;

    /**
     * ORMLite builds the rows it reads through this no-argument constructor. The two-argument one
     * leaves id at 0, for the database to fill in on create.
     */
    public SystemParamData() {
    }

    public SystemParamData(String parameter, String value) {
        this.parameter = parameter;
        this.value = value;
    }
}
