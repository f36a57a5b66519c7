package org.tordero.base.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 基类service
 * 
 * 
 */
public class BaseService extends Service {

	/**
	 * Returning null means clients cannot bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent paramIntent) {
		return null;
	}
}
