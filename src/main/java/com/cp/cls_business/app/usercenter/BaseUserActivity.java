/*
 * Empty BaseActivity subclass that the login, register and reset-password screens extend.
 */
package com.cp.cls_business.app.usercenter;

import com.cp.cls_business.app.base.BaseActivity;

public class BaseUserActivity extends BaseActivity {

}
