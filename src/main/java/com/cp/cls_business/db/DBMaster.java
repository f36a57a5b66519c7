/*
 * Builds the app's greenDAO database. It extends the base master with Record, Message and PayBean
 * tables under one schema version, and its sessions share the registered DAO configs.
 */
package com.cp.cls_business.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cp.base.db.DaoMaster;

import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DBMaster extends DaoMaster {
	public final static String TAG = "DBMaster";
	public static final int SCHEMA_VERSION = 3600;

	public static class DBOpenHelper extends DevOpenHelper {

		public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "Creating tables for schema version " + SCHEMA_VERSION);
			createAllTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops every table, base and local, and recreates them empty, so all
			// stored rows are lost.
			dropAllTables(db);
			onCreate(db);
		}

	}

	/**
	 * Base tables are dropped first, then the three local ones; createAllTables uses the same
	 * order.
	 */
	public static void dropAllTables(SQLiteDatabase db) {
		DaoMaster.dropAllTables(db);
		RecordDao.dropTable(db);
		MessageDao.dropTable(db);
		PayBeanDao.dropTable(db);
	}

	public static void createAllTables(SQLiteDatabase db) {
		DaoMaster.createAllTables(db);
		RecordDao.createTable(db);
		MessageDao.createTable(db);
		PayBeanDao.createTable(db);
	}

	public DBMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		// Registration fills daoConfigMap, which newSession passes on, so a DAO can be reached
		// from a session only if it is registered here.
		registerDaoClass(RecordDao.class);
		registerDaoClass(MessageDao.class);
		registerDaoClass(PayBeanDao.class);
	}

	@Override
	public DBSession newSession() {
		// Default sessions use Session identity scope, so loading the same key twice in one
		// session returns the same object.
		return new DBSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	@Override
	public DBSession newSession(IdentityScopeType type) {
		return new DBSession(db, type, daoConfigMap);
	}

}
