// Stand-in for DCloud's WeChat sign-in callback base (a sign-in service, not served): it takes the
// intent that WeChat starts it with and closes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
