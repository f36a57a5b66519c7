/*
 * Maps Key entities to the "Key" table, which has a string primary key plus value and last
 * columns. greenDAO's AbstractDao drives it: reads call readKey and readEntity on cursor rows, and
 * writes call bindValues on its compiled statements. The column order key, value, last is shared
 * by the CREATE SQL, the Properties ordinals, the cursor offsets and the 1-based bind indexes, so
 * a column change must touch all four.
 */
package com.cp.base.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "Key".
 */
public class KeyDao extends AbstractDao<Key, String> {

    public static final String TABLENAME = "Key";
    public static final String TABLENAME_TEMP = TABLENAME + "_temp";

    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS '" + TABLENAME + "';";
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS '" + TABLENAME +
                                                "' ('key' VARCHAR(40) NOT NULL PRIMARY KEY," +
                                                "'value' TEXT NOT NULL," +
                                                "'last' INTEGER NOT NULL);";
    /**
     * Same columns as the main table, under the name Key_temp.
     */
    public static final String CREATE_TABLE_TEMP_SQL = "CREATE TABLE IF NOT EXISTS '" + TABLENAME_TEMP +
                                                "' ('key' VARCHAR(40) NOT NULL PRIMARY KEY," +
                                                "'value' TEXT NOT NULL," +
                                                "'last' INTEGER NOT NULL);";

    /**
     * Properties of entity Key.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property key = new Property(0, String.class, "key", true, "key");
        public final static Property value = new Property(1, String.class, "value", false, "value");
        public final static Property last = new Property(2, Long.class, "last", false, "last");
    };


    public KeyDao(DaoConfig config) {
        super(config);
    }
    
    public KeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }
    
    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL(DROP_TABLE_SQL);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the entity's first
        // column is at offset + 0.
        return cursor.getString(offset + 0);
    }    

    /**
     * @inheritdoc
     */
    @Override
    protected Key readEntity(Cursor cursor, int offset) {
        Key entity = new Key(
            cursor.getString(offset + 0), // key
            cursor.getString(offset + 1), // value
            cursor.getLong(offset + 2) // last
        );
        return entity;
    }

     /**
     * @inheritdoc
     */
    @Override
    protected void readEntity(Cursor cursor, Key entity, int offset) {
        entity.setKey(cursor.getString(offset + 0));
        entity.setValue(cursor.getString(offset + 1));
        entity.setLast(cursor.getLong(offset + 2));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String updateKeyAfterInsert(Key entity, long rowId) {
        // Returns null because the key is a string the caller sets, so the SQLite rowid from the
        // insert is not written back into the entity.
        return null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String getKey(Key entity) {
        // A null entity gives a null key instead of throwing.
        return entity != null ? entity.getKey() : null;
    }

    /**
     * @inheritdoc
     */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Key entity) {        
        // Clearing first keeps values from the previous entity off the reused statement. Android's
        // bindString throws IllegalArgumentException on null, so key and value must be set before
        // an insert or update.
        stmt.clearBindings();
        stmt.bindString(1, entity.getKey());
        stmt.bindString(2, entity.getValue());
        stmt.bindLong(3, entity.getLast());
    }
}
