/*
 * Process-wide singleton, set in its constructor, that owns the SQLite database and its DAOs, the
 * image loader setup, push registration and the last location fix. onCreate sets these up in
 * order, and the static getters call initDB or initImageLoader first so they also work lazily.
 * initBaiduSDK makes one location request, stores the coordinates and city from the result, stops
 * the client, and when the fix is not GPS, network or offline it runs itself again two seconds
 * later.
 */
package com.cp.cls_business.app;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.cp.base.db.KeyDao;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.db.DBMaster;
import com.cp.cls_business.db.DBSession;
import com.cp.cls_business.db.MessageDao;
import com.cp.cls_business.db.PayBeanDao;
import com.cp.cls_business.db.RecordDao;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class MyApplication extends Application {

	private static final String TAG = "MyApplication";
	private static MyApplication sInstance;

	/**
	 * The static getters depend on sInstance, which is set once the platform constructs the
	 * Application, before onCreate.
	 */
	public MyApplication() {
		sInstance = this;
	}

	public static MyApplication getInstance() {
		return sInstance;
	}

	private DBSession mSession;
	private DBMaster mMaster;
	private DBMaster.DBOpenHelper mDBHelper;
	private SQLiteDatabase mDB;
	private KeyDao mKeyDao;
	private RecordDao mRecordDao;
	private MessageDao mMessageDao;
	private DisplayImageOptions mImageOptions;
	private PayBeanDao mPayBeanDao;
	/**
	 * Gates log output here and in MainActivity; onCreate resets it to false.
	 */
	public static boolean isDeBug = false;
	
	// 定位
	private LocationClient mLocationClient = null;
	/**
	 * lx holds latitude and ly longitude, both 0 until the first fix; lat combines the two.
	 */
	private LatLng lat;
	private String city;
	private double lx;
	private double ly;
	/**
	 * Created on the thread that constructs the application and used to post location retries.
	 */
	private Handler mHandler = new Handler();


	@Override
	public void onCreate() {
		super.onCreate();
		isDeBug = false;
		initDB();
		initPush();
		initImageLoader();

		// The map SDK is initialized before initBaiduSDK creates the location client.
		SDKInitializer.initialize(this);
		initBaiduSDK();

		// 初始化应用配置
		Common.init();

		// 初始化Bugly
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
	}

	/**
	 * @category 初始化数据库
	 */
	public void initDB() {
		// The mDBHelper null check makes repeated calls from the static getters open the database
		// and create the DAOs only once.
		if (mDBHelper == null) {
			mDBHelper = new DBMaster.DBOpenHelper(this, "seller-230", null);
			mDB = mDBHelper.getWritableDatabase();
			mMaster = new DBMaster(mDB);
			mSession = mMaster.newSession();
			mKeyDao = mSession.getKeyDao();
			mRecordDao = mSession.getRecordDao();
			mMessageDao = mSession.getMessageDao();
			mPayBeanDao = mSession.getPayBeanDao();
		}
	}

	/**
	 * @category 初始化推送
	 */
	public void initPush() {
		// A stopped push service is resumed before init.
		if (JPushInterface.isPushStopped(this))
			JPushInterface.resumePush(this);
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);

		// 登录状态下，设置跟登录用户相关的标签
		if (UserCenter.getInstance().isLogin()) {
			String phone = UserCenter.getInstance().getUserInfo().getPhone();
			JPushInterface.setAlias(this, "seller_" + phone, null);
			if(isDeBug)
				Log.e(TAG, "jpush: seller_" + phone);
		}

	}

	/**
	 * @category 初始化ImageLoader
	 */
	public void initImageLoader() {
		// 40 * 1024 * 1024 gives a 41,943,040-byte memory cache; tasks run newest first (LIFO),
		// and the disk cache under CACHE_ROOT has no size limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().memoryCacheSize(40 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCache(new UnlimitedDiskCache(new File(Common.Config.CACHE_ROOT))).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
		mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
	}

	/**
	 * @category 初始化百度SDK
	 */
	public void initBaiduSDK() {
		// Uses the current lx and ly: 0,0 on the first call, the last reported values on retries.
		lat = new LatLng(lx, ly);
		// 开启定位，获取地址---For Baidu MapSDK
		mLocationClient = new LocationClient(this.getApplicationContext()); // 声明LocationClient类
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度,默认值gcj02
		option.setIsNeedAddress(true);// 设置发起定位请求时，是否需要字符串化后的地址信息，默认不需要
		option.setOpenGps(true);// 设置是否开启gps
		option.setLocationNotify(true);// 设置是否当gps有效时按照1S1次频率输出GPS结果，默认false
		option.setIsNeedLocationDescribe(true);// 设置是否需要位置语义化结果（可以在BDLocation对象中读取到addr，描述位置）
		option.setIsNeedLocationPoiList(true);// 设置是否需要POI结果
		option.setIgnoreKillProcess(false);// 设置定位SDK是否应该在退出消耗进程，是：停止并释放资源，否：进程无法释放
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);

		mLocationClient.setLocOption(option);// 设置定位参数
		mLocationClient.registerLocationListener(new BDLocationListener() {// 监听定位

					@Override
					public void onReceiveLocation(BDLocation location) {
						// GPS、网络或离线定位成功
						if (location.getLocType() == BDLocation.TypeGpsLocation
								|| location.getLocType() == BDLocation.TypeNetWorkLocation
								|| location.getLocType() == BDLocation.TypeOffLineLocation) {
							// GPS, network and offline fixes store the coordinates and city
							// without retrying.
							lx = location.getLatitude();
							ly = location.getLongitude();
							city = location.getCity();
							if (isDeBug)
								Log.e(TAG, "city:" + city);
							lat = new LatLng(lx, ly);
						} else {
							// Other result types still overwrite lx, ly and city, then schedule
							// initBaiduSDK again after 2000 ms, which builds a new LocationClient.
							lx = location.getLatitude();
							ly = location.getLongitude();
							city = location.getCity();
							lat = new LatLng(lx, ly);
							// 失败继续启动
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									initBaiduSDK();
								}
							}, 2 * 1000);
						}
						if (isDeBug)
							Log.e(TAG, "location: (" + lx + ", " + ly + "), city: " + city);
						// 获取城市信息之后，停止获取
						mLocationClient.stop();

					}
				});
		mLocationClient.start();
	}

	/**
	 * Each DAO getter calls initDB first, so it works even if onCreate has not yet opened the
	 * database.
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
	
	public static PayBeanDao getPayBeanDao() {
		sInstance.initDB();
		return sInstance.mPayBeanDao;
	}

	public static DisplayImageOptions getImageOptions() {
		// Calls initImageLoader on every call, which builds mImageOptions again.
		sInstance.initImageLoader();
		return sInstance.mImageOptions;
	}
	
	/**
	 * Builds fresh options on each call, using resId as the loading, empty-URI and failure image
	 * and RGB_565 bitmaps.
	 */
	public static DisplayImageOptions getImageOptions(int resId) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(resId).showImageForEmptyUri(resId)
				.showImageOnFail(resId).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		return options;
	}

	/**
	 * The location getters return the last stored values: null city and zero coordinates before
	 * the first result.
	 */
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
	
}
