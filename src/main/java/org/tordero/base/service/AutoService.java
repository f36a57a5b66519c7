package org.tordero.base.service;

import android.content.Intent;

/**
 * 自起服务
 * 
 * 
 */
public class AutoService extends BaseService {

	/**
	 * Starts this same service class again with an explicit intent whenever called.
	 */
	public void onDestory() {
		startService(new Intent(this, this.getClass()));
	}
}
