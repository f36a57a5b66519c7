/*
 * Maps PayBean objects to rows of the SQLite table PayBean through greenDAO's AbstractDao, keyed
 * by the text column number. createTable and dropTable set up and remove the table. greenDAO then
 * calls bindValues to fill insert and update statements, and readKey or one of the two readEntity
 * overloads to turn cursor rows back into objects. All of them use the same eleven-column order,
 * from number at position 0 to rcid at position 10, so adding or moving a column means changing
 * the SQL, Properties, bindValues and both readEntity methods together.
 */
package com.cp.cls_business.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cp.cls_business.app.pay.bean.PayBean;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PayBean".
 */
public class PayBeanDao extends AbstractDao<PayBean, String> {

    /**
     * This is the same statement that createTable builds inline, so a schema change has to be made
     * in both places. Every column is NOT NULL, so a row can only be written with all eleven
     * values present.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS 'PayBean' ('number' TEXT NOT NULL PRIMARY KEY,'slrid' INTEGER NOT NULL,'subject' VARCHAR(64) NOT NULL,'body' VARCHAR(128) NOT NULL,'price' VARCHAR(10) NOT NULL,'count' INTEGER NOT NULL,'status' INTEGER NOT NULL,'create' VARCHAR(32) NOT NULL,'type' INTEGER NOT NULL,'mode' INTEGER NOT NULL,'rcid' INTEGER NOT NULL)";
    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS 'PayBean';";
    public static final String TABLENAME = "PayBean";

    /**
     * Properties of entity PayBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes the ordinal, Java type, property name, primary-key flag and column
         * name. The ordinal equals the column position, so price at ordinal 4 is bound at
         * statement index 5 and read from cursor offset plus 4.
         */
        public final static Property number = new Property(0, String.class, "number", true, "number");
        public final static Property slrid = new Property(1, Integer.class, "slrid", false, "slrid");
        public final static Property subject = new Property(2, String.class, "subject", false, "subject");
        public final static Property body = new Property(3, String.class, "body", false, "body");
        public final static Property price = new Property(4, String.class, "price", false, "price");
        public final static Property count = new Property(5, Integer.class, "count", false, "count");
        public final static Property status = new Property(6, Integer.class, "status", false, "status");
        public final static Property create = new Property(7, String.class, "create", false, "create");
        public final static Property type = new Property(8, Integer.class, "type", false, "type");
        public final static Property mode = new Property(9, Integer.class, "mode", false, "mode");
        public final static Property rcid = new Property(10, Integer.class, "rcid", false, "rcid");
    }

    public PayBeanDao(DaoConfig config) {
        super(config);
    }
    
    public PayBeanDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeat call on a database that already has the table do nothing.
        // The trailing comments pair each column with its ordinal.
        db.execSQL("CREATE TABLE IF NOT EXISTS 'PayBean' (" + //
                "'number' TEXT NOT NULL PRIMARY KEY," + // 0: number
                "'slrid' INTEGER NOT NULL," + // 1: slrid
                "'subject' VARCHAR(64) NOT NULL," + // 2: subject
                "'body' VARCHAR(128) NOT NULL," + // 3: body
                "'price' VARCHAR(10) NOT NULL," + // 4: price
                "'count' INTEGER NOT NULL," + // 5: count
                "'status' INTEGER NOT NULL," + // 6: status
                "'create' VARCHAR(32) NOT NULL," + // 7: create
                "'type' INTEGER NOT NULL," + // 8: type
                "'mode' INTEGER NOT NULL," + // 9: mode
                "'rcid' INTEGER NOT NULL)"); // 10: rcid
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS 'PayBean';";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PayBean entity) {
        // Clears the values left by the previous entity, because the same compiled statement may
        // be reused across inserts and updates.
        stmt.clearBindings();
 
        // Bind indices are 1-based, one more than the Property ordinal. Android's bindString
        // rejects null with an IllegalArgumentException, so every String field must be set before
        // saving.
        stmt.bindString(1, entity.getNumber());
        stmt.bindLong(2, entity.getSlrid());
        stmt.bindString(3, entity.getSubject());
        stmt.bindString(4, entity.getBody());
        stmt.bindString(5, entity.getPrice());
        stmt.bindLong(6, entity.getCount());
        stmt.bindLong(7, entity.getStatus());
        stmt.bindString(8, entity.getCreate());
        stmt.bindLong(9, entity.getType());
        stmt.bindLong(10, entity.getMode());
        stmt.bindLong(11, entity.getRcid());
    }

    /** @inheritdoc */
    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns. It is read relative to offset so the
        // entity's columns can start anywhere within a wider cursor.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    protected PayBean readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, which must match the column order. A
        // mismatch between same-typed values such as subject and body would swap them with no
        // error.
        PayBean entity = new PayBean( //
            cursor.getString(offset + 0), // number
            cursor.getInt(offset + 1), // slrid
            cursor.getString(offset + 2), // subject
            cursor.getString(offset + 3), // body
            cursor.getString(offset + 4), // price
            cursor.getInt(offset + 5), // count
            cursor.getInt(offset + 6), // status
            cursor.getString(offset + 7), // create
            cursor.getInt(offset + 8), // type
            cursor.getInt(offset + 9), // mode
            cursor.getInt(offset + 10) // rcid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, PayBean entity, int offset) {
        // Overwrites every field of an existing instance in place, using the same offsets as the
        // constructor path.
        entity.setNumber(cursor.getString(offset + 0));
        entity.setSlrid(cursor.getInt(offset + 1));
        entity.setSubject(cursor.getString(offset + 2));
        entity.setBody(cursor.getString(offset + 3));
        entity.setPrice(cursor.getString(offset + 4));
        entity.setCount(cursor.getInt(offset + 5));
        entity.setStatus(cursor.getInt(offset + 6));
        entity.setCreate(cursor.getString(offset + 7));
        entity.setType(cursor.getInt(offset + 8));
        entity.setMode(cursor.getInt(offset + 9));
        entity.setRcid(cursor.getInt(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(PayBean entity, long rowId) {
        // Returns null because the key is the TEXT number column supplied by the caller, not
        // SQLite's integer rowId, so the rowId passed in is not used.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    protected String getKey(PayBean entity) {
        // A null entity yields an empty string instead of a key.
        if(entity != null) {
            return entity.getNumber();
        } else {
            return "";
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
