/*
 * Does the uni-app host's part for the plugin: it reads the module class from
 * assets/dcloud_uniplugins.json, builds it by reflection and gives it a WXSDKInstance on a
 * Robolectric Activity. It then invokes the module's @JSMethod methods by name with JSON configs
 * and captures what each passes to its callback. The run test prints the answers in an order that
 * matters: it registers the calendar provider first, makes a calendar call before permissions are
 * granted and again after, and deletes the event the first successful insert made. Then it records
 * the Intent that setAlarm starts and shows that WXEntryActivity closes.
 */
package com.pelrevex.plugin.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.providers.calendar.CalendarProvider;
import com.ralvafen.app.wxapi.WXEntryActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * The start: does the uni-app host's part under Robolectric, and no more. Run it with
 * mvn -B -q test -Dtest=AlarmExample
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmExample {

    /** Creates the module that assets/dcloud_uniplugins.json registers, on the app's Activity. */
    static WXModule module(Activity activity) throws Exception {
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            // Only the first plugin of the first nativePlugins entry is used; other entries are
            // ignored, and a missing key ends in an exception.
            JSONObject plugin = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
            // The named class needs a public no-argument constructor, and the cast fails if it is
            // not a WXModule.
            WXModule module = (WXModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
            // Set the way the host sets it, so the module's context is this Activity.
            module.mWXSDKInstance = new WXSDKInstance(activity);
            return module;
        }
    }

    /** Calls a @JSMethod as the app's JavaScript would; returns what its callback got, as JSON. */
    static String call(WXModule module, String method, String config) throws Exception {
        // getMethod finds only a public method taking exactly (JSONObject, JSCallback); any other
        // signature throws NoSuchMethodException.
        Method jsMethod = module.getClass().getMethod(method, JSONObject.class, JSCallback.class);
        if (!jsMethod.isAnnotationPresent(JSMethod.class)) {
            throw new NoSuchMethodException(method + " is not a @JSMethod");
        }
        // A one-element array lets the lambda store the answer; it stays null if the method does
        // not call back before invoke returns, and a second callback overwrites the first.
        String[] answer = new String[1];
        // A Result serialises through its getters, for example
        // {"success":true,"message":"...","data":5}.
        jsMethod.invoke(module, JSON.parseObject(config), (JSCallback) data -> answer[0] = JSON.toJSONString(data));
        return answer[0];
    }

    @Test
    public void run() throws Exception {
        // Must run before any calendar call, under the authority com.android.calendar that the
        // module's URIs use.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXModule module = module(activity);
        String event = "{\"name\":\"ralvafen\",\"accountName\":\"me@ralvafen\",\"displayName\":\"Ralvafen\","
                + "\"accountType\":\"LOCAL\",\"title\":\"%s\",\"description\":\"Weekly meeting\","
                + "\"location\":\"Room 1\",\"begin\":\"2030-01-02 08:30:00\",\"end\":\"2030-01-02 09:00:00\"}";

        // Robolectric grants no permissions by default, so this call runs without calendar access.
        System.out.println("setCalenderAlarm, no permission: " + call(module, "setCalenderAlarm", String.format(event, "Meeting")));
        String[] permissions = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // Request code 1234 is the one the module asks with, so the module treats this as its own
        // answer.
        module.onRequestPermissionsResult(1234, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        System.out.println("permission answer toast: " + ShadowToast.getTextOfLatestToast());

        String first = call(module, "setCalenderAlarm", String.format(event, "Meeting"));
        System.out.println("setCalenderAlarm: " + first);
        System.out.println("setCalenderAlarm, same calendar: " + call(module, "setCalenderAlarm", String.format(event, "Review")));
        // "data" holds the id of the event the first insert created.
        String eventId = JSON.parseObject(first).getString("data");
        System.out.println("delCalenderAlarm " + eventId + ": " + call(module, "delCalenderAlarm", "{\"eventId\":" + eventId + "}"));

        System.out.println("setAlarm: " + call(module, "setAlarm", "{\"message\":\"Get up\",\"hour\":7,\"min\":30}"));
        // setAlarm starts an Activity; Robolectric records it rather than running it.
        Intent alarm = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + alarm + " " + alarm.getExtras());

        Activity wx = Robolectric.buildActivity(WXEntryActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        System.out.println("WXEntryActivity closed: " + wx.isFinishing());
    }
}
