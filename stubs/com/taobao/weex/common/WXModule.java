// Stand-in for the Weex runtime's module base class (not served): only the members AlarmModule uses.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    /** Set by the host when it creates the module. */
    public WXSDKInstance mWXSDKInstance;

    /** The host hands the Activity's permission answer on to its modules. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
