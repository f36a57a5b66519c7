package com.cp.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO: knows the base tables (Key, TPL) and opens sessions on them.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(SQLiteDatabase db) {
        KeyDao.createTable(db);
        TPLDao.createTable(db);
    }

    public static void dropAllTables(SQLiteDatabase db) {
        KeyDao.dropTable(db);
        TPLDao.dropTable(db);
    }

    /** Drops and recreates every table on an upgrade. */
    public static class DevOpenHelper extends SQLiteOpenHelper {

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropAllTables(db);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(db, SCHEMA_VERSION);
    }

    protected DaoMaster(SQLiteDatabase db, int schemaVersion) {
        super(db, schemaVersion);
        registerDaoClass(KeyDao.class);
        registerDaoClass(TPLDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
