/*
 * Maps TPL entities to the "TPL" table: a string key as primary key plus name, md5, url and html
 * text columns. greenDAO's AbstractDao calls readKey and readEntity for cursor rows and bindValues
 * for insert and update statements. The five columns keep one order across the CREATE SQL,
 * Properties ordinals 0 to 4, the cursor offsets and bind indexes 1 to 5.
 */
package com.cp.base.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TPL".
 */
public class TPLDao extends AbstractDao<TPL, String> {

    public static final String TABLENAME = "TPL";

    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS '" + TABLENAME + "';";
    /**
     * SQLite does not enforce VARCHAR lengths, so the 40, 100 and 256 limits are not checked on
     * insert; NOT NULL is enforced.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS '" + TABLENAME +
                                                "' ('key' VARCHAR(40) NOT NULL PRIMARY KEY," +
                                                "'name' VARCHAR(100) NOT NULL," +
                                                "'md5' VARCHAR(40) NOT NULL," +
                                                "'url' VARCHAR(256) NOT NULL," +
                                                "'html' TEXT NOT NULL);";

    /**
     * Properties of entity TPL.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal must equal the cursor offset used in readEntity; key is the only property
         * flagged as the primary key.
         */
        public final static Property key = new Property(0, String.class, "key", true, "key");
        public final static Property name = new Property(1, String.class, "name", false, "name");
        public final static Property md5 = new Property(2, String.class, "md5", false, "md5");
        public final static Property url = new Property(3, String.class, "url", false, "url");
        public final static Property html = new Property(4, String.class, "html", false, "html");
    };


    public TPLDao(DaoConfig config) {
        super(config);
    }
    
    public TPLDao(DaoConfig config, DaoSession daoSession) {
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
        // offset marks where this entity's five columns begin in the row; the key is the first of
        // them.
        return cursor.getString(offset + 0);
    }    

    /**
     * @inheritdoc
     */
    @Override
    protected TPL readEntity(Cursor cursor, int offset) {
        TPL entity = new TPL(
            cursor.getString(offset + 0), // key
            cursor.getString(offset + 1), // name
            cursor.getString(offset + 2), // md5
            cursor.getString(offset + 3), // url
            cursor.getString(offset + 4) // html
        );
        return entity;
    }

     /**
     * @inheritdoc
     */
    @Override
    protected void readEntity(Cursor cursor, TPL entity, int offset) {
        entity.setKey(cursor.getString(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setMD5(cursor.getString(offset + 2));
        entity.setURL(cursor.getString(offset + 3));
        entity.setHTML(cursor.getString(offset + 4));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String updateKeyAfterInsert(TPL entity, long rowId) {
        // Returns null because the key is the string the caller set, not the rowid SQLite assigns.
        return null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String getKey(TPL entity) {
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
    protected void bindValues(SQLiteStatement stmt, TPL entity) {        
        // Clearing first drops values bound for the previous entity on the reused statement. Each
        // bindString throws IllegalArgumentException on null, so all five fields need non-null
        // values; the no-arg TPL constructor provides empty strings.
        stmt.clearBindings();
        stmt.bindString(1, entity.getKey());
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getMD5());
        stmt.bindString(4, entity.getURL());
        stmt.bindString(5, entity.getHTML());
    }
}
