/*
 * Adds no members; all behavior comes from the inherited AbsWXCallbackActivity.
 */
package com.zentero.www.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
	
	
	
}
