package com.cp.cls_business.db;

import android.database.sqlite.SQLiteDatabase;

import com.cp.base.db.DaoSession;
import com.cp.cls_business.app.pay.bean.PayBean;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * The base session plus this app's DAOs (Record, Message, PayBean).
 */
public class DBSession extends DaoSession {

    private RecordDao recordDao;
    private MessageDao messageDao;
    private PayBeanDao payBeanDao;

    public DBSession(SQLiteDatabase db, IdentityScopeType type,
                     Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db, type, daoConfigMap);
        recordDao = new RecordDao(config(daoConfigMap, RecordDao.class, type), this);
        registerDao(Record.class, recordDao);
        messageDao = new MessageDao(config(daoConfigMap, MessageDao.class, type), this);
        registerDao(Message.class, messageDao);
        payBeanDao = new PayBeanDao(config(daoConfigMap, PayBeanDao.class, type), this);
        registerDao(PayBean.class, payBeanDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> map,
                                    Class<? extends AbstractDao<?, ?>> dao, IdentityScopeType type) {
        DaoConfig config = map.get(dao).clone();
        config.initIdentityScope(type);
        return config;
    }

    public RecordDao getRecordDao() {
        return recordDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public PayBeanDao getPayBeanDao() {
        return payBeanDao;
    }
}
