/*
 * Checks that WXEntryActivity, started with an Intent like WeChat's, finishes during setup, which
 * comes from its AbsWXCallbackActivity base closing in onCreate.
 */
package com.ralvafen.app.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void startsFromWeChatsIntentAndCloses() {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("_wxapi_command_type", 1);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }
}
