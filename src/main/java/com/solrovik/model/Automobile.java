/*
 * Persisted vehicle description with year, make and model stored as non-null strings, built either
 * empty for ORMLite or from a JSON object.
 */
package com.solrovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Automobile")
public class Automobile {
    
    public Automobile() {
    }
    
    /**
     * getString throws JSONException when a key is missing, so a partial JSON object produces no
     * Automobile at all.
     */
    public Automobile(JSONObject jobject) throws JSONException {
        year = jobject.getString("year");
        make = jobject.getString("make");
        model = jobject.getString("model");
    }
    
    @DatabaseField(canBeNull = false)
    public String year;

    @DatabaseField(canBeNull = false)
    public String make;

    @DatabaseField(canBeNull = false)
    public String model;

    /**
     * The database assigns this id on insert; it stays null on objects from either constructor
     * until then.
     */
    @DatabaseField(generatedId = true, columnName = "_id", indexName = "idIndex")
    private Long _id;

}
