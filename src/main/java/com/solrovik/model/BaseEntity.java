/*
 * Base for persisted, JSON-mapped entities. It supplies the uuid primary key, a mirrored _id
 * column, creation and update timestamps as strings and as milliseconds, and a deleted flag.
 * setUuid keeps _id equal to uuid, and prettyDate formats a millisecond value for display.
 */
package com.solrovik.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Jackson skips JSON properties with no matching field or setter instead of failing on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    protected static final Logger LOG = Logger.getLogger(BaseEntity.class.getName());
    
    public BaseEntity() {
    }
    
    /**
     * Indexed copy of the key. set_id changes only this column and leaves uuid as it is, so the
     * two differ if set_id is called after setUuid.
     */
    @DatabaseField(columnName = "_id", indexName = "id_Index")
    private String _id;
    
    public String get_id(){
        return _id;
    }
    
    public void set_id(String id) {
        _id = id;
    }
    
    
    /**
     * Primary key that ORMLite uses for lookups, updates and deletes by id. It is not generated,
     * so the caller supplies it, and setUuid also fills _id.
     */
    @DatabaseField(
            id = true,
            columnName = "uuid",
            indexName = "uuidIndex")
    private String uuid;
    
    public String getUuid() {
        return uuid;
    }

    // the uuid also serves as the _id
    public void setUuid(String uuid) {
        this.uuid = uuid;
        _id = uuid;
    }

    /**
     * Non-null column: an insert fails while this string or updated_date is still null. The
     * primitive millisecond fields below default to 0 and cannot be null.
     */
    @DatabaseField(canBeNull = false) 
    private String created_date;
    
    @DatabaseField(canBeNull = false) 
    private String updated_date;
    
    @DatabaseField(canBeNull = false) 
    private long createMillisecondsGMT;
    
    @DatabaseField()
    private long updatedMillisecondsGMT;

    /**
     * Saved with the row and false on new objects; this class does not filter anything by it.
     */
    @DatabaseField()
    private boolean deleted = false;

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
 
    public void setCreateMillisecondsGMT(long time){
        createMillisecondsGMT = time;
    }
    
    public void setUpdatedMillisecondsGMT(long time){
        updatedMillisecondsGMT = time;
    }
    
    
    
    public long getCreateMillisecondsGMT(){
        return createMillisecondsGMT;
    }
    
    public long getUpdatedMillisecondsGMT(){
        return updatedMillisecondsGMT;
    }

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }
    
        public String getUpdated_date() {
        return updated_date;
    }

    public void setUpdated_date(String updated_date) {
        this.updated_date = updated_date;
    }
    
    /**
     * Formats in the device's default time zone as two-digit month and day, the full year, the
     * literal word at, an unpadded 12-hour clock and an AM/PM marker. A new SimpleDateFormat on
     * each call avoids sharing an instance of that non-thread-safe class.
     */
    public static String prettyDate(long millisecondsGmt){
        Date date = new Date(millisecondsGmt);
        SimpleDateFormat formater = new SimpleDateFormat ("MM-dd-yyy 'at' h:mm a");
        return formater.format(date);
    }
}
