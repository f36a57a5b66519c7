/*
 * Builds the greenDAO session for one database: for KeyDao and for TPLDao it clones the shared
 * DaoConfig, gives the copy an identity scope of the requested type, creates the DAO and registers
 * it under its entity class. The getters hand out these DAOs, and clear() empties both identity
 * scopes.
 */
package com.cp.base.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    private DaoConfig keyDaoConfig;
    private DaoConfig tplDaoConfig;
    private KeyDao keyDao;
    private TPLDao tplDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The map must hold a config for KeyDao and for TPLDao; a missing entry makes clone()
        // throw NullPointerException.
        keyDaoConfig = daoConfigMap.get(KeyDao.class).clone();
        keyDaoConfig.initIdentityScope(type);
        keyDao = new KeyDao(keyDaoConfig, this);
        registerDao(Key.class, keyDao);
        tplDaoConfig = daoConfigMap.get(TPLDao.class).clone();
        tplDaoConfig.initIdentityScope(type);
        tplDao = new TPLDao(tplDaoConfig, this);
        registerDao(TPL.class, tplDao);
    }

    public void clear() {
        keyDaoConfig.getIdentityScope().clear();
        tplDaoConfig.getIdentityScope().clear();
    }

    public KeyDao getKeyDao() {
        return keyDao;
    }

    public TPLDao getTPLDao() {
        return tplDao;
    }
}
