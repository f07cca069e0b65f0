package com.ralvafen.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * Callback activity for Wechat OAuth
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
