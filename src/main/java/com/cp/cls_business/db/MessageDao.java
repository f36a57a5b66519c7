/*
 * Maps Message entities to the Message table for greenDAO, keyed by the string uuid. DBMaster
 * calls createTable and dropTable, and query builders use the column indices in Properties. The
 * read and bind methods convert between a cursor row or an insert statement and a Message. The
 * column order is uuid, owner, target, from, type, time, content, created, rqmid, status, and
 * every index in this class follows it.
 */
package com.cp.cls_business.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cp.base.db.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class MessageDao extends AbstractDao<Message, String> {

	public static final String TABLENAME = "Message";
	/**
	 * Holds the same statement that createTable builds.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS 'Message' ('uuid' String NOT NULL PRIMARY KEY,'owner' INTEGER NOT NULL,'target' INTEGER NOT NULL,'from' INTEGER NOT NULL,'type' INTEGER NOT NULL,'time' INTEGER NOT NULL,'content' TEXT NOT NULL,'created' LONG NOT NULL,'rqmid' INTEGER NOT NULL,'status' INTEGER NOT NULL)";
	public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS 'Message';";

	/**
	 * Properties of entity Message.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 * */
	public static class Properties {
		/**
		 * The first Property argument is the column index, which matches the cursor offsets in
		 * readEntity; only uuid is flagged as the primary key.
		 */
		public final static Property uuid = new Property(0, String.class,
				"uuid", true, "uuid");
		public final static Property owner = new Property(1, Integer.class,
				"owner", false, "owner");
		public final static Property target = new Property(2, Integer.class,
				"target", false, "target");
		public final static Property from = new Property(3, Integer.class,
				"from", false, "from");
		public final static Property type = new Property(4, Integer.class,
				"type", false, "type");
		public final static Property time = new Property(5, Integer.class,
				"time", false, "time");
		public final static Property content = new Property(6, String.class,
				"content", false, "content");
		public final static Property created = new Property(7, Long.class,
				"created", false, "created");
		public final static Property rqmid = new Property(8, Integer.class,
				"rqmid", false, "rqmid");
		public final static Property status = new Property(9, Integer.class,
				"status", false, "status");
	}

	public MessageDao(DaoConfig config) {
		super(config);
	}

	public MessageDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/**
	 * Creates the underlying database table.
	 * 
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run on a database that already has the table. Every column is
		// NOT NULL, so entities need a non-null uuid and content.
		db.execSQL("CREATE TABLE IF NOT EXISTS '" + TABLENAME + "' "
				+ "('uuid' String NOT NULL PRIMARY KEY," + "'owner' INTEGER NOT NULL,"
				+ "'target' INTEGER NOT NULL," + "'from' INTEGER NOT NULL,"
				+ "'type' INTEGER NOT NULL," + "'time' INTEGER NOT NULL,"
				+ "'content' TEXT NOT NULL," + "'created' LONG NOT NULL,"
				+ "'rqmid' INTEGER NOT NULL," + "'status' INTEGER NOT NULL)");
	}

	/**
	 * Drops the underlying database table.
	 * 
	 * @param db
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS '" + TABLENAME + "';");
	}

	/** @inheritdoc */
	@Override
	protected String readKey(Cursor cursor, int offset) {
		// The key is the first column, uuid.
		return cursor.getString(offset + 0);
	}

	/** @inheritdoc */
	@Override
	protected Message readEntity(Cursor cursor, int offset) {
		// The arguments follow the constructor's order, not the column order. So rqmid is read
		// from offset 8 and passed second, and time from offset 5 is passed after content from
		// offset 6.
		Message entity = new Message(cursor.getString(offset + 0),
				cursor.getInt(offset + 8), cursor.getInt(offset + 1),
				cursor.getInt(offset + 2), cursor.getInt(offset + 3),
				cursor.getInt(offset + 4), cursor.getString(offset + 6),
				cursor.getInt(offset + 5), cursor.getLong(offset + 7),
				cursor.getInt(offset + 9));

		return entity;
	}

	/** @inheritdoc */
	@Override
	protected void readEntity(Cursor cursor, Message entity, int offset) {
		entity.setUuid(cursor.getString(offset + 0));
		entity.setRqmid(cursor.getInt(offset + 8));
		entity.setOwner(cursor.getInt(offset + 1));
		entity.setTarget(cursor.getInt(offset + 2));
		entity.setFrom(cursor.getInt(offset + 3));
		entity.setType(cursor.getInt(offset + 4));
		entity.setContent(cursor.getString(offset + 6));
		entity.setTime(cursor.getInt(offset + 5));
		entity.setCreated(cursor.getLong(offset + 7));
		entity.setStatus(cursor.getInt(offset + 9));
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, Message entity) {
		// Statement parameters are 1-based, so parameter n takes column n-1 of the table order;
		// for example, parameter 9 binds rqmid, which is column 8.
		stmt.clearBindings();

		stmt.bindString(1, entity.getUuid());
		stmt.bindLong(2, entity.getOwner());
		stmt.bindLong(3, entity.getTarget());
		stmt.bindLong(4, entity.getFrom());
		stmt.bindLong(5, entity.getType());
		stmt.bindLong(6, entity.getTime());
		stmt.bindString(7, entity.getContent());
		stmt.bindLong(8, entity.getCreated());
		stmt.bindLong(9, entity.getRqmid());
		stmt.bindLong(10, entity.getStatus());
	}

	/** @inheritdoc */
	@Override
	protected String updateKeyAfterInsert(Message entity, long rowId) {
		// The key is the uuid the app supplies, so the SQLite row id is not used as a key and null
		// is returned.
		return null;
	}

	/** @inheritdoc */
	@Override
	public String getKey(Message entity) {
		// A null entity gives an empty string rather than null.
		return (entity != null) ? entity.getUuid() : "";
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		return false;
	}
}
