package org.tordero.base.service;

import android.content.Intent;

import com.cp.cls_business.services.BaseService;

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
