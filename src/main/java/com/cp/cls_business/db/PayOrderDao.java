/*
 * Describes a PayOrder table for greenDAO through its create and drop SQL, its table name and a
 * set of Property descriptors keyed by an integer id. The SQL strings are only held as constants,
 * and nothing in this class executes them. The entity callbacks that greenDAO invokes bind no
 * values and return null for keys and entities, and isEntityUpdateable reports false.
 */
package com.cp.cls_business.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cp.cls_business.app.goods.PayOrder;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PayOrder".
 */
public class PayOrderDao extends AbstractDao<PayOrder, Long> {

    /**
     * The integer columns dispatch, payment, status and returnDispatch default to -1 when an
     * insert leaves them out. Every other column is NOT NULL with no default, so an insert must
     * supply a value for each of them.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS 'PayOrder' ('id' INTEGER NOT NULL PRIMARY KEY,'orderNumber' VARCHAR(40) NOT NULL,'orderName' VARCHAR(100) NOT NULL,'orderBody' VARCHAR(255) NOT NULL,'totalFee' VARCHAR(10) NOT NULL,'dispatch' INTEGER NOT NULL DEFAULT -1,'payment' INTEGER NOT NULL DEFAULT -1,'status' INTEGER NOT NULL DEFAULT -1,'rqmid' INTEGER NOT NULL,'payNumber' VARCHAR(50) NOT NULL,'maketime' VARCHAR(20) NOT NULL,'signtime' VARCHAR(20) NOT NULL,'deliverytime' VARCHAR(20) NOT NULL,'turnovertime' VARCHAR(20) NOT NULL,'returntime' VARCHAR(20) NOT NULL,'logisticsNumber' VARCHAR(30) NOT NULL,'returnDispatch' INTEGER NOT NULL DEFAULT -1,'returnLogisticsNumber' VARCHAR(30) NOT NULL,'avatar' VARCHAR(250) NOT NULL,'nick' VARHCAR(30) NOT NULL,'phone' VARCHAR(20) NOT NULL,'scid' INTEGER NOT NULL,'type' INTEGER NOT NULL,'address' VARCHAR(60) NOT NULL)";
    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS 'PayOrder';";
    public static final String TABLENAME = "PayOrder";

    /**
     * Properties of entity PayOrder.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal and the fifth is the column name used in queries. Only
         * the id Property is flagged as the primary key.
         */
        public final static Property id = new Property(0, Integer.class, "id", true, "id");
        public final static Property orderNumber = new Property(1, String.class, "orderNumber", false, "orderNumber");
        public final static Property orderName = new Property(2, String.class, "orderName", false, "orderName");
        public final static Property orderBody = new Property(3, String.class, "orderBody", false, "orderBody");
        public final static Property totalFee = new Property(4, String.class, "totalFee", false, "totalFee");
        public final static Property last = new Property(5, Long.class, "last", false, "last");
        public final static Property type = new Property(6, Integer.class, "type", false, "type");
        public final static Property scid = new Property(7, Integer.class, "scid", false, "scid");
        public final static Property locx = new Property(8, Double.class, "locx", false, "locx");
        public final static Property locy = new Property(9, Double.class, "locy", false, "locy");
        public final static Property wait = new Property(10, Integer.class, "wait", false, "wait");
        public final static Property status = new Property(11, Integer.class, "status", false, "status");
        public final static Property address = new Property(12, String.class, "address", false, "address");
        /**
         * The property name nickname maps to the column nick, so any query built from this
         * Property refers to nick.
         */
        public final static Property nickname = new Property(13, String.class, "nickname", false, "nick");
    }


    /**
     * Only the config constructor exists, so this DAO is created without a session.
     */
    public PayOrderDao(DaoConfig config) {
        super(config);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PayOrder entity) {
    }

    /** @inheritdoc */
    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    protected PayOrder readEntity(Cursor cursor, int offset) {
        PayOrder entity = null;
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, PayOrder entity, int offset) {
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PayOrder entity, long rowId) {
        return null;
    }
    
    /** @inheritdoc */
    @Override
    protected Long getKey(PayOrder entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return false;
    }
}
