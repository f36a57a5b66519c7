/*
 * Maps Record objects to the fifteen-column SQLite table Record through greenDAO, keyed by the
 * integer id column. createTable and dropTable execute the shared CREATE_TABLE_SQL and
 * DROP_TABLE_SQL constants, so the schema text lives in one place. On writes greenDAO calls
 * bindValues with an entity, and on reads it calls readKey and a readEntity overload. All of them
 * walk the columns in the same order, from id at position 0 to distance at 14, and getKey turns an
 * entity back into its Long key.
 */
package com.cp.cls_business.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cp.base.db.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "Record".
 */
public class RecordDao extends AbstractDao<Record, Long> {

    /**
     * Under SQLite's rules, a column declared INTEGER PRIMARY KEY, as id is, becomes an alias of
     * the rowid. By SQLite's type-name rules, the declared type LONG gets NUMERIC affinity and
     * DOUBLE gets REAL affinity.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS 'Record' ('id' INTEGER NOT NULL PRIMARY KEY,'owner' INTEGER NOT NULL,'target' INTEGER NOT NULL,'avatar' VARCHAR(255) NOT NULL,'phone' VARCHAR(20) NOT NULL,'last' LONG NOT NULL,'type' INTEGER NOT NULL,'scid' INTEGER NOT NULL,'locx' DOUBLE NOT NULL,'locy' DOUBLE NOT NULL,'wait' INTEGER NOT NULL,'status' INTEGER NOT NULL,'address' VARCHAR(60) NOT NULL,'nickname' VARCHAR(20) NOT NULL,'distance' DOUBLE NOT NULL)";
    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS 'Record';";
    public static final String TABLENAME = "Record";

    /**
     * Properties of entity Record.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals run from 0 to 14 and equal the column positions. For example, distance at
         * ordinal 14 is bound at statement index 15 and read at cursor offset plus 14.
         */
        public final static Property id = new Property(0, Integer.class, "id", true, "id");
        public final static Property owner = new Property(1, Integer.class, "owner", false, "owner");
        public final static Property target = new Property(2, Integer.class, "target", false, "target");
        public final static Property avatar = new Property(3, String.class, "avatar", false, "avatar");
        public final static Property phone = new Property(4, String.class, "phone", false, "phone");
        public final static Property last = new Property(5, Long.class, "last", false, "last");
        public final static Property type = new Property(6, Integer.class, "type", false, "type");
        public final static Property scid = new Property(7, Integer.class, "scid", false, "scid");
        public final static Property locx = new Property(8, Double.class, "locx", false, "locx");
        public final static Property locy = new Property(9, Double.class, "locy", false, "locy");
        public final static Property wait = new Property(10, Integer.class, "wait", false, "wait");
        public final static Property status = new Property(11, Integer.class, "status", false, "status");
        public final static Property address = new Property(12, String.class, "address", false, "address");
        public final static Property nickname = new Property(13, String.class, "nickname", false, "nickname");
        public final static Property distance = new Property(14, Double.class, "distance", false, "distance");
    }


    public RecordDao(DaoConfig config) {
        super(config);
    }
    
    public RecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db) {
        // Runs the shared constant, so editing CREATE_TABLE_SQL changes what gets created. IF NOT
        // EXISTS leaves a table that already exists untouched, old columns included.
        db.execSQL(CREATE_TABLE_SQL);
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db) {
        // IF EXISTS lets this run on a database that has no Record table.
        db.execSQL(DROP_TABLE_SQL);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Record entity) {
        // Clears the previous entity's values before binding, since the compiled statement may be
        // reused.
        stmt.clearBindings();
 
        // The id is bound explicitly, so the caller's id becomes the rowid of the inserted row
        // instead of one SQLite would pick.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getOwner());
        stmt.bindLong(3, entity.getTarget());
        stmt.bindString(4, entity.getAvatar());
        stmt.bindString(5, entity.getPhone());
        stmt.bindLong(6, entity.getLast());
        stmt.bindLong(7, entity.getType());
        stmt.bindLong(8, entity.getScid());
        stmt.bindDouble(9, entity.getLocx());
        stmt.bindDouble(10, entity.getLocy());
        stmt.bindLong(11, entity.getWait());
        stmt.bindLong(12, entity.getStatus());
        stmt.bindString(13, entity.getAddress());
        // The nickname column is filled from getNickName, whose capitalisation differs from the
        // column name.
        stmt.bindString(14, entity.getNickName());
        stmt.bindDouble(15, entity.getDistance());
    }

    /** @inheritdoc */
    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // Reads id as a long from the first entity column, relative to offset.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    protected Record readEntity(Cursor cursor, int offset) {
        // Arguments are passed in column order and must line up with the Record constructor's
        // parameters. For example, locx and locy are adjacent doubles that would swap with no
        // error if reordered.
        Record entity = new Record( //
            cursor.getInt(offset + 0), // id
            cursor.getInt(offset + 1), // owner
            cursor.getInt(offset + 2), // target
            cursor.getString(offset + 3), // avatar
            cursor.getString(offset + 4), // phone
            cursor.getLong(offset + 5), // last
            cursor.getInt(offset + 6), // type
            cursor.getInt(offset + 7), // scid
            cursor.getDouble(offset + 8), // locx
            cursor.getDouble(offset + 9), // locy
            cursor.getInt(offset + 10), // wait
            cursor.getInt(offset + 11), // status
            cursor.getString(offset + 12), // address
            cursor.getString(offset + 13), // nickname
            cursor.getDouble(offset + 14) // distance
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, Record entity, int offset) {
        // Refreshes an existing instance in place, using the same column offsets as the
        // constructor path.
        entity.setId(cursor.getInt(offset + 0));
        entity.setOwner(cursor.getInt(offset + 1));
        entity.setTarget(cursor.getInt(offset + 2));
        entity.setAvatar(cursor.getString(offset + 3));
        entity.setPhone(cursor.getString(offset + 4));
        entity.setLast(cursor.getLong(offset + 5));
        entity.setType(cursor.getInt(offset + 6));
        entity.setScid(cursor.getInt(offset + 7));
        entity.setLocx(cursor.getDouble(offset + 8));
        entity.setLocy(cursor.getDouble(offset + 9));
        entity.setWait(cursor.getInt(offset + 10));
        entity.setStatus(cursor.getInt(offset + 11));
        entity.setAddress(cursor.getString(offset + 12));
        entity.setNickName(cursor.getString(offset + 13));
        entity.setDistance(cursor.getDouble(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Record entity, long rowId) {
        // Returns null because the id is already bound from the entity and serves as the rowid, so
        // the rowId returned by the insert is not copied anywhere.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    protected Long getKey(Record entity) {
        if(entity != null) {
            // The int id is boxed into a Long. A null entity gives 0L.
            return Long.valueOf(entity.getId());
        } else {
            return 0L;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
}
