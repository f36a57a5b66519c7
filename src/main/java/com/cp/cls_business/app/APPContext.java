/*
 * Application object that sets up, once per process, the local database and its DAOs, JPush, the
 * image loader, the Baidu map SDK and a one-shot location fetch, and exposes them through static
 * getters. The constructor stores the instance in sInstance, so every static getter depends on the
 * application having been constructed first. onCreate runs the setup in a fixed order, and the
 * database and image getters re-run their init method on each access. Location results land in lx,
 * ly, city and lat, which the instance getters read; they keep their zero or null defaults until a
 * fix arrives.
 */
package com.cp.cls_business.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.db.DBMaster;
import com.cp.cls_business.db.DBSession;
import com.cp.cls_business.db.MessageDao;
import com.cp.cls_business.db.RecordDao;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.tordero.base.app.APPBase;
import org.tordero.base.db.KeyDao;

public class APPContext extends APPBase {
	private static final String TAG = "APPContext";

    private LocationClient mLocationClient = null;
    /**
     * Created on the constructing thread, so delayed location retries run on that thread's looper.
     */
    private Handler mHandler = new Handler();

    private SQLiteDatabase mDB;
	private DBSession mSession;
    private DBMaster.DBOpenHelper mDBHelper;
    private DBMaster mMaster;

    private KeyDao mKeyDao;
    private RecordDao mRecordDao;
    private MessageDao mMessageDao;

    private DisplayImageOptions mImageOptions;

    private static APPContext sInstance;


    private double lx;  //百度定位由此返回的纬度
	private double ly;  //百度定位由此返回的经度
	private String city;//所在的城市

    /**
     * Pair of lx and ly, rebuilt on each fix; initBaiduSDK seeds it from the current values, which
     * are 0, 0 before the first fix.
     */
    private LatLng lat;

    public APPContext() {
        super();
        // Set before onCreate runs, so getInstance and the static getters work from any later
        // point in the process.
        sInstance = this;
    }

    public static APPContext getInstance() {
        return sInstance;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// The database comes first so the DAOs exist before the rest of startup runs.
		initDB();
        initPush();     // init Push
		initImageLoader();      // init ImageLoader
        // The Baidu SDK is initialized before initBaiduSDK builds its LocationClient.
        SDKInitializer.initialize(this);
        initBaiduSDK();     // init Baidu location
        Common.init();
	}

	/**
	 * Init DB
	 */
    public void initDB() {
        // The guard means only the first call opens the "seller-100" database and creates the
        // session and its three DAOs; the static getters call this on every access and later calls
        // return at once.
        if (mDBHelper == null) {
            mDBHelper = new DBMaster.DBOpenHelper(this, "seller-100", null);
            mDB = mDBHelper.getWritableDatabase();
            mMaster = new DBMaster(mDB);
            mSession = mMaster.newSession();
            mKeyDao = mSession.getKeyDao();
            mRecordDao = mSession.getRecordDao();
            mMessageDao = mSession.getMessageDao();
        }
    }

    /**
     * Init Push
     */
    public void initPush() {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);     		// 初始化 JPush

        // The alias is tied to the logged-in user's phone, e.g. phone 123 gives alias seller_123;
        // when nobody is logged in at startup, no alias is set.
        if (UserCenter.getInstance().isLogin()) {
            String phone = UserCenter.getInstance().getUserInfo().getPhone();
            JPushInterface.setAlias(this, "seller_" + phone, null);
            Log.e(TAG, "jpush: seller_" + phone);
        }
    }

    /**
     * Runs at startup and again on every getImageOptions() call; each call passes the same
     * configuration to ImageLoader.init and builds a fresh mImageOptions.
     */
    public void initImageLoader() {
        // 使用ImageLoader之前初始化图片加载配置文件
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs() // Remove for release app
                .build();

        ImageLoader.getInstance().init(config);
        // 初始化IamgeLoader之后，接下来初始化DisplayImageOptions

        mImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Each call creates a new LocationClient that replaces mLocationClient, registers a listener
     * and starts it; the listener handles one result and then stops that client.
     */
    public void initBaiduSDK() {
        lat = new LatLng(lx, ly);
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//高精度
        option.setCoorType("bd09ll");//百度经纬度坐标体系
        option.setIsNeedAddress(true);//需要地址信息
        option.setOpenGps(true);//打开GPS
        option.setLocationNotify(true);//GPS有效时回调位置
        option.setIsNeedLocationDescribe(true);//需要位置描述
        option.setIsNeedLocationPoiList(true);//需要周边poi
        option.setIgnoreKillProcess(false);//退出是否停止定位
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);

        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // GPS, network and offline fixes count as success. Any other type is still stored,
                // and then a fresh initBaiduSDK is scheduled 2000 ms later, so attempts repeat
                // every two seconds until a success type arrives.
                if (location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation
                        || location.getLocType() == BDLocation.TypeOffLineLocation) {
                    lx = location.getLatitude();
                    ly = location.getLongitude();
                    city = location.getCity();
                    lat = new LatLng(lx, ly);
                } else {
                    lx = location.getLatitude();
                    ly = location.getLongitude();
                    city = location.getCity();
                    lat = new LatLng(lx, ly);
                    // 定位失败，稍后重试
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initBaiduSDK();
                        }
                    }, 2000);
                }
                Log.d(TAG, "location: (" + lx + ", " + ly + ")" + ", city: " + city);
                // Stopping after each callback makes every client a single-shot request; a retry
                // starts a new client.
                mLocationClient.stop();
            }
        });
        mLocationClient.start();
    }

	/**
	 * The static getters call initDB first, so they return the shared objects even before onCreate
	 * reaches initDB, provided sInstance is set.
	 */
	public static SQLiteDatabase getDB() {
		sInstance.initDB();
		return sInstance.mDB;
	}

	public static KeyDao getKeyDao() {
		sInstance.initDB();
		return sInstance.mKeyDao;
	}

	public static RecordDao getRecordDao() {
        sInstance.initDB();
		return sInstance.mRecordDao;
	}

    public static MessageDao getMessageDao() {
        sInstance.initDB();
        return sInstance.mMessageDao;
    }

	public static DisplayImageOptions getImageOptions() {
        sInstance.initImageLoader();
		return sInstance.mImageOptions;
	}

    /**
     * Builds new options on every call rather than caching them, and shows resId while loading,
     * for an empty URI and on failure.
     */
    public static DisplayImageOptions getImageOptions(int resId) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(resId)
                .showImageForEmptyUri(resId)
                .showImageOnFail(resId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        return options;
    }


    public String getCity() {
		return city;
	}

	public double getLx() {
		return lx;
	}

	public double getLy() {
		return ly;
	}

	public LatLng getLat() {
		return lat;
	}

    public LocationClient getLocationClient() {
        if (mLocationClient != null) {
            return mLocationClient;
        }
        return null;
    }

}
