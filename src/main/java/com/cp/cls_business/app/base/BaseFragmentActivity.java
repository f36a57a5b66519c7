/*
 * Declares an empty class with no superclass beyond Object and no members.
 */
package com.cp.cls_business.app.base;

public class BaseFragmentActivity {
}
