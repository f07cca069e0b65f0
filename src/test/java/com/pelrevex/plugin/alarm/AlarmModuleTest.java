/*
 * Tests AlarmModule through the same reflection path the host uses (AlarmExample.module and call),
 * against the SQLite calendar provider. Each test gets a newly registered provider and an Activity
 * with both calendar permissions granted. rows() reads the provider's tables back, so assertions
 * check what the module actually stored.
 */
package com.pelrevex.plugin.alarm;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.AlarmClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.providers.calendar.CalendarProvider;
import com.pelrevex.plugin.alarm.model.Result;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class AlarmModuleTest {
    /**
     * The two %s are the title and the begin time; the end time is fixed.
     */
    private static final String EVENT = "{\"name\":\"ralvafen\",\"accountName\":\"me@ralvafen\","
            + "\"displayName\":\"Ralvafen\",\"accountType\":\"LOCAL\",\"title\":\"%s\",\"description\":\"Weekly\","
            + "\"location\":\"Room 1\",\"begin\":\"%s\",\"end\":\"2030-01-02 09:00:00\"}";
    private Activity activity;
    private AlarmModule module;

    @Before
    public void setUp() throws Exception {
        // Registered again before every test, so each test starts with empty tables.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = (AlarmModule) AlarmExample.module(activity);
        // Granted here, so only the permission test has to deny them.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_CALENDAR, READ_CALENDAR);
    }

    private JSONObject call(String method, String config) throws Exception {
        return JSON.parseObject(AlarmExample.call(module, method, config));
    }

    private JSONObject addEvent(String title, String begin) throws Exception {
        return call("setCalenderAlarm", String.format(EVENT, title, begin));
    }

    /** The rows of content://com.android.calendar/{table} that match selection, as JSON objects. */
    private JSONObject[] rows(String table, String selection, Object... args) {
        // ContentResolver selection arguments are strings, so ids pass through String.valueOf.
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        try (Cursor cursor = activity.getContentResolver().query(
                Uri.parse("content://com.android.calendar/" + table), null, selection, params, null)) {
            // Every column is read as a string; the JSONObject getters such as getLongValue
            // convert them back when asserted.
            JSONObject[] rows = new JSONObject[cursor.getCount()];
            // A new cursor sits before the first row, so moveToNext visits every row once.
            for (int i = 0; cursor.moveToNext(); i++) {
                rows[i] = new JSONObject();
                for (String column : cursor.getColumnNames()) {
                    rows[i].put(column, cursor.getString(cursor.getColumnIndex(column)));
                }
            }
            return rows;
        }
    }

    @Test
    public void setCalenderAlarmInsertsEventWithReminderAndReusesTheCalendar() throws Exception {
        JSONObject first = addEvent("Meeting", "2030-01-02 08:30:00");
        // Same account details as the first insert, so a second calendar row would show the module
        // failed to reuse it.
        JSONObject second = addEvent("Review", "2030-01-02 08:30:00");

        assertTrue(first.getBooleanValue("success"));
        assertEquals("插入日历成功！", first.getString("message"));
        long eventId = first.getLongValue("data");
        JSONObject[] calendars = rows("calendars", null);
        assertEquals(1, calendars.length);
        JSONObject event = rows("events", "_id=?", eventId)[0];
        assertEquals("Meeting", event.getString("title"));
        assertEquals(calendars[0].getString("_id"), event.getString("calendar_id"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // dtstart is epoch milliseconds of begin parsed with this pattern in the default time
        // zone.
        assertEquals(format.parse("2030-01-02 08:30:00").getTime(), event.getLongValue("dtstart"));
        // A reminder of 0 minutes fires at the event's start.
        assertEquals(0, rows("reminders", "event_id=?", eventId)[0].getIntValue("minutes"));
        assertEquals(calendars[0].getString("_id"), rows("events", "_id=?", second.getLongValue("data"))[0].getString("calendar_id"));
    }

    @Test
    public void insertCalendarEventForJavaCallersChecksRequiredFields() {
        // The static insert is called directly; a null location is accepted and 1000/2000 are
        // epoch milliseconds.
        Result<Long> result = AlarmModule.insertCalendarEvent(activity, "ralvafen", "me@ralvafen", "Ralvafen", "LOCAL",
                "Meeting", "Weekly", null, 1000L, 2000L);
        assertTrue(result.isSuccess());
        assertEquals("Meeting", rows("events", "_id=?", result.getData())[0].getString("title"));

        Result<Long> empty = AlarmModule.insertCalendarEvent(activity, "ralvafen", "me@ralvafen", "Ralvafen", "LOCAL",
                "Meeting", "", "Room 1", 1000L, 2000L);
        assertEquals("参数错误，请检查！", empty.getMessage());
        // Only the first event exists, so the refused call inserted nothing.
        assertEquals(1, rows("events", null).length);
    }

    @Test
    public void beginThatDoesNotParseStartsInTwoMinutesAndAMissingEndLastsHalfAnHour() throws Exception {
        long before = System.currentTimeMillis();
        // An empty begin does not parse, so the start becomes the current time plus 120000 ms (two
        // minutes), which is why it is bracketed by before and after.
        JSONObject result = addEvent("Meeting", "");
        long after = System.currentTimeMillis();

        JSONObject event = rows("events", "_id=?", result.getLongValue("data"))[0];
        long start = event.getLongValue("dtstart");
        assertTrue(start >= before + 120000 && start <= after + 120000);
        // 1800000 ms is 30 minutes, the default length when end is given.
        assertEquals(start + 1800000, event.getLongValue("dtend"));

        JSONObject config = JSON.parseObject(String.format(EVENT, "Review", "2030-01-02 08:30:00"));
        // With end absent entirely, the same 30-minute default applies.
        config.remove("end");
        event = rows("events", "_id=?", call("setCalenderAlarm", config.toJSONString()).getLongValue("data"))[0];
        assertEquals(event.getLongValue("dtstart") + 1800000, event.getLongValue("dtend"));
    }

    @Test
    public void delCalenderAlarmDeletesRemindersThenEventAndRefusesAnUnknownId() throws Exception {
        long eventId = addEvent("Meeting", "2030-01-02 08:30:00").getLongValue("data");
        // A second event whose reminder must survive, showing that delete touches only the given
        // event's reminders.
        long kept = addEvent("Review", "2030-01-02 08:30:00").getLongValue("data");

        JSONObject deleted = call("delCalenderAlarm", "{\"eventId\":" + eventId + "}");
        assertTrue(deleted.getBooleanValue("success"));
        assertEquals("删除成功！", deleted.getString("message"));
        assertEquals(0, rows("events", "_id=?", eventId).length);
        assertEquals(0, rows("reminders", "event_id=?", eventId).length);
        assertEquals(1, rows("reminders", "event_id=?", kept).length);

        // Deleting the same id again finds nothing and is reported as a failure.
        JSONObject unknown = call("delCalenderAlarm", "{\"eventId\":" + eventId + "}");
        assertEquals(false, unknown.getBooleanValue("success"));
        assertEquals("删除日历提醒失败！", unknown.getString("message"));
    }

    @Test
    public void withoutPermissionBothCallsAskForItAndTheAnswerIsToasted() throws Exception {
        // With permissions denied, both calls must ask for them instead of touching the provider.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_CALENDAR, READ_CALENDAR);

        assertEquals("请先同意权限", addEvent("Meeting", "2030-01-02 08:30:00").getString("message"));
        assertEquals("请先同意权限", call("delCalenderAlarm", "{\"eventId\":1}").getString("message"));
        // Both calls ask; the last request shows code 1234 and the write-then-read order.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1234, request.requestCode);
        assertArrayEquals(new String[]{WRITE_CALENDAR, READ_CALENDAR}, request.requestedPermissions);
        // The denied insert stored no event.
        assertEquals(0, rows("events", null).length);

        // The module toasts the answer; granted and denied give different texts.
        module.onRequestPermissionsResult(1234, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("权限已同意", ShadowToast.getTextOfLatestToast());
        module.onRequestPermissionsResult(1234, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAlarmStartsTheClockFromAnActivityOnlyAndAnswers() throws Exception {
        JSONObject result = call("setAlarm", "{\"message\":\"Get up\",\"hour\":7,\"min\":30}");

        assertTrue(result.getBooleanValue("success"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, intent.getAction());
        assertEquals(7, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Get up", intent.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertTrue(intent.getBooleanExtra(AlarmClock.EXTRA_VIBRATE, false));
        assertTrue(intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));

        // An instance on the Application instead of an Activity: setAlarm then answers false and
        // starts nothing.
        module.mWXSDKInstance = new WXSDKInstance(activity.getApplication());
        assertEquals(false, call("setAlarm", "{\"message\":\"Get up\",\"hour\":7,\"min\":30}").getBooleanValue("success"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
