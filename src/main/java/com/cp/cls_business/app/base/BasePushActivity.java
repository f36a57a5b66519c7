/*
 * Empty subclass of the JPush InstrumentedActivity that adds no members.
 */
package com.cp.cls_business.app.base;

import cn.jpush.android.api.InstrumentedActivity;

public class BasePushActivity extends InstrumentedActivity {

}
