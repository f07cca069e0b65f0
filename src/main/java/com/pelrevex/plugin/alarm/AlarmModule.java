/*
 * Weex module that lets JavaScript add and remove Android calendar events and set a device alarm.
 * setCalenderAlarm parses the times, finds or creates a calendar by name, and inserts an event
 * with a reminder at its start; delCalenderAlarm removes an event's reminders and then the event.
 * Both calendar calls first go through fetchPermission, which starts an asynchronous permission
 * request and returns false when WRITE_CALENDAR is missing, so the JS side gets a failure and must
 * call again once the user has granted it. onRequestPermissionsResult only shows a toast. setAlarm
 * hands an alarm intent to the clock app.
 */
package com.pelrevex.plugin.alarm;

import static android.provider.AlarmClock.ACTION_SET_ALARM;
import static android.provider.AlarmClock.EXTRA_HOUR;
import static android.provider.AlarmClock.EXTRA_MESSAGE;
import static android.provider.AlarmClock.EXTRA_MINUTES;
import static android.provider.AlarmClock.EXTRA_SKIP_UI;
import static android.provider.AlarmClock.EXTRA_VIBRATE;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.pelrevex.plugin.alarm.model.Result;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AlarmModule extends WXModule {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * its only requirement is that both places use the same value.
     */
    private static final int REQUEST_CALENDAR = 1234;
    /**
     * Content URIs of the calendar provider's calendars, events and reminders tables, parsed again
     * on each use.
     */
    private static String CALANDER_URL = "content://com.android.calendar/calendars";
    private static String CALANDER_EVENT_URL = "content://com.android.calendar/events";
    private static String CALANDER_REMIDER_URL = "content://com.android.calendar/reminders";


    @JSMethod(uiThread = true)
    public void setCalenderAlarm(JSONObject config, JSCallback callback) {
        // When permission is missing, this returns false after starting the request, so this call
        // always ends with the failure message even if the user grants the permission a moment
        // later.
        if (fetchPermission(REQUEST_CALENDAR)) {
            Log.e("test", "setAlarm--" + config);
            String content = config.getString("description");
            String title = config.getString("title");
            String beginTime = config.getString("begin");
            String endTime = config.getString("end");
            String location = config.getString("location");
            String name = config.getString("name");
            String accountName= config.getString("accountName");
            String displayName= config.getString("displayName");
            String accountType= config.getString("accountType");
            // 0 means the time was missing or unparsable; it is a real epoch value, so a caller
            // can never ask for exactly 1970-01-01 UTC.
            long beginTimeStamp = 0;
            long endTimeStamp = 0;
            try {
                // Parsed in the device's default time zone, e.g. "2020-03-01 08:30:00". If begin
                // fails to parse, end is never parsed, and both stay 0. A missing key also stays 0.
                // insertCalendarEvent then treats 0 as "not given".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = beginTime == null ? null : simpleDateFormat.parse(beginTime);
                if (date != null)
                    beginTimeStamp = date.getTime();
                date = endTime == null ? null : simpleDateFormat.parse(endTime);
                if (date != null)
                    endTimeStamp = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The event is inserted only inside this branch, so a call made without a callback
            // writes nothing to the calendar.
            if (callback != null) {
                // name selects the calendar to reuse; accountName, displayName and accountType
                // matter only if that calendar has to be created.
                Result<Long> result = insertCalendarEvent(mWXSDKInstance.getContext(), name,accountName,displayName,accountType, title, content, location, beginTimeStamp, endTimeStamp);
                callback.invoke(result);
            }
        } else {
            if (callback != null) {
                callback.invoke(new Result<Object>(false, "请先同意权限"));
            }
        }
    }


    @JSMethod(uiThread = true)
    public void delCalenderAlarm(JSONObject config, JSCallback callback) {
        if (fetchPermission(REQUEST_CALENDAR)) {
            Log.e("test", "setAlarm--" + config);
            String eventId = config.getString("eventId");
            // Reminders are deleted first and the event only if at least one reminder row went. An
            // id that matches nothing, or an event whose reminders are already gone, ends with the
            // reminder failure and leaves the event row in place; -1 from an exception counts as
            // failure too.
            int count = delReminder(mWXSDKInstance.getContext(),eventId);
            if(count>0){
                // count now holds the number of event rows deleted, normally 1 for an existing
                // _ID.
                count = delEvents(mWXSDKInstance.getContext(),eventId);
                if(count>0){
                    if (callback != null) {
                        callback.invoke(new Result<Object>(true, "删除成功！"));
                    }
                }else{
                    if (callback != null) {
                        callback.invoke(new Result<Object>(false, "删除日历失败！"));
                    }
                }
            }else {
                if (callback != null) {
                    callback.invoke(new Result<Object>(false, "删除日历提醒失败！"));
                }
            }
        } else {
            if (callback != null) {
                callback.invoke(new Result<Object>(false, "请先同意权限"));
            }
        }
    }

    @JSMethod(uiThread = true)
    public void setAlarm(JSONObject config, JSCallback callback) {
        Log.e("test", "setAlarm--" + config);
        String content = config.getString("message");
        int notify = 0;
        int hour = config.getInteger("hour");
        int min = config.getInteger("min");
        int day = -1;
        // Success reflects only whether an Activity context could start the intent, not whether
        // the clock app actually stored the alarm.
        JSONObject result = createAlarm(content, notify, hour, min, day);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 　　* 检查是否存在现有账户，存在则返回账户id，否则返回-1
     */
    private static int checkCalendarAccount(Context context, String name) {
        // Reads every calendar with no projection or selection and matches NAME in Java; the first
        // matching row wins, so duplicate names resolve to whichever the provider returns first.
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALANDER_URL), null,
                null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    if (name.equals(cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.NAME)))) {
                        return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                    }
                    cursor.moveToNext();
                }
                return -1;
            } else {
                return -1;
            }
        } finally {
            // The finally block closes the cursor on every path, including the return from inside
            // the loop.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 　　* 添加日历账户，账户创建成功则返回账户id，否则返回-1
     * @param name name of Calendar
     * @param accountName accountName of Calendar
     * @param displayName displayName of Calendar
     * @param accountType accountType of Calendar
     */
    private static long addCalendarAccount(Context context, String name, String accountName, String displayName, String accountType) {
        // The new calendar takes the device's current default time zone.
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, name);
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        // Visible, owner access and sync enabled so the calendar shows in calendar apps and can
        // hold events.
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");//TODO  accountType 同步账号
        Uri calendarUri = Uri.parse(CALANDER_URL);
        // Calendars rows can only be inserted by a sync adapter, so the URI carries
        // CALLER_IS_SYNCADAPTER plus the account name and type as query parameters.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
        Uri result = context.getContentResolver().insert(calendarUri, value);
        // parseId reads the numeric id at the end of the returned row URI; a null insert result
        // becomes -1.
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * 　　* 检查是否存在日历账户，不存在则新建一个并返回id,创建失败则返回-1
     * @param name name of Calendar
     * @param accountName accountName of Calendar
     * @param displayName displayName of Calendar
     * @param accountType accountType of Calendar
     * @return calendarId
     */
    private static int checkAndAddCalendarAccount(Context context, String name, String accountName, String displayName, String accountType) {
        // Looking up by name first lets repeated calls with the same name reuse one calendar
        // instead of creating a new one each time.
        int oldId = checkCalendarAccount(context, name);
        if (oldId >= 0) {
            return oldId;
        } else {
            long addId = addCalendarAccount(context, name, accountName, displayName, accountType);
            if (addId >= 0) {
                // The id is read back by a fresh name query rather than taken from addId; if the
                // new row can't be found by name the result is still -1.
                return checkCalendarAccount(context, name);
            } else {
                return -1;
            }
        }
    }

    /**
     * 　　* 插入日历，以及提醒。提醒默认：准点
     * @param context the context to use
     * @param uniqueName the unique name of Calendar
     * @param accountName the visualName of account
     * @param displayName the display name of Calendar
     * @param accountType the type of account
     * @param title the title of calendar
     * @param description calendar description
     * @param location the location of calendar
     * @param startTime start time
     * @param endTime end time
     * @return result
     */
    public static Result<Long> insertCalendarEvent(Context context, String uniqueName, String accountName, String displayName, String accountType, String title, String description, String location, long startTime, long endTime) {
        // Title, description and the four calendar identity strings must be non-empty; location
        // may be empty and the times are not checked here.
        if (context == null || TextUtils.isEmpty(title) ||
                TextUtils.isEmpty(uniqueName) ||
                TextUtils.isEmpty(accountName) ||
                TextUtils.isEmpty(displayName) ||
                TextUtils.isEmpty(accountType) ||
                TextUtils.isEmpty(description)
        ) {
            return new Result<>(false, "参数错误，请检查！");
        }
        //获取用户Id

        int calendarId = checkAndAddCalendarAccount(context, uniqueName, accountName, displayName, accountType);
        if (calendarId < 0) {
            //获取账户日历失败
            return new Result<>(false, "创建日历账户失败！");
        }

        // Missing start becomes now plus 120000 ms (two minutes from now); missing end becomes
        // start plus 1800000 ms, so a call giving only begin "2020-03-01 08:30:00" yields an event
        // ending at 09:00.
        if (startTime == 0) {
            startTime = Calendar.getInstance().getTimeInMillis() + 2 * 60000;
        }
        if (endTime == 0) {
            endTime = startTime + 1800000;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(Events.DTSTART, startTime);
            values.put(Events.DTEND, endTime);
            values.put(Events.TITLE, title);
            values.put(Events.DESCRIPTION, description);
            values.put(Events.CALENDAR_ID, calendarId);
            if (!TextUtils.isEmpty(location)) {
                values.put(Events.EVENT_LOCATION, location);
            }
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());  // 这个是时区，必须有
            Uri newEvent = context.getContentResolver().insert(Uri.parse(CALANDER_EVENT_URL), values);

            if (newEvent == null) {
                return new Result<Long>(false, "插入日历失败！");
            }
            // This event id is returned to JS and is the value delCalenderAlarm expects as
            // eventId.
            long eventId = ContentUris.parseId(newEvent);

//插入提醒
            ContentValues values_reminder = new ContentValues();
            // MINUTES 0 makes the reminder fire at the event's start, and METHOD_ALERT shows it as
            // an on-screen alert.
            values_reminder.put(Reminders.EVENT_ID, eventId);
            values_reminder.put(Reminders.MINUTES, 0);  // 提前多少分钟提醒
            values_reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            Uri newReminder = context.getContentResolver().insert(Uri.parse(CALANDER_REMIDER_URL), values_reminder);

            // On this failure the event inserted above is kept and the failure result carries no
            // event id, so JS has no id to delete it with.
            if (newReminder == null || ContentUris.parseId(newReminder) == 0) {
                return new Result<Long>(false, "插入日历提醒失败！");
            } else {
                return new Result<>(true, "插入日历成功！", eventId);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new Result<Long>(false, e.getMessage());
        }
    }

    /**
     * Deletes the events row whose _ID equals the given string and returns the number of rows
     * removed: 0 when nothing matches, -1 if the delete throws.
     */
    public int delEvents(Context context, String eventId) {
        String where = Events._ID + "=?";
        int eventDel = -1;
        try {
            eventDel = context.getContentResolver().delete(
                    Uri.parse(CALANDER_EVENT_URL), where, new String[]{eventId});

        } catch (Exception e) {
            e.printStackTrace();

        }
        return eventDel;
    }
    /**
     * Removes every reminder row of the event, so the count can exceed 1 when an event has several
     * reminders; returns -1 if the delete throws.
     */
    public int delReminder(Context context, String eventId) {
        String where = CalendarContract.Reminders.EVENT_ID + "=?";
        int reminderDel  = -1;
        try {
             reminderDel = context.getContentResolver().delete(
                    Uri.parse(CALANDER_REMIDER_URL), where, new String[]{eventId});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return reminderDel;
    }

    /**
     * EXTRA_SKIP_UI asks the clock app to set the alarm without opening its own screen; the intent
     * is started only from an Activity context, otherwise success is false and nothing is
     * launched.
     */
    private JSONObject createAlarm(String message, int notify, int hour, int minutes, int day) {
        Intent intent = new Intent(ACTION_SET_ALARM)
                .putExtra(EXTRA_HOUR, hour)
                .putExtra(EXTRA_MINUTES, minutes)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_VIBRATE, true)
                .putExtra(EXTRA_SKIP_UI, true);
        if(mWXSDKInstance!=null && mWXSDKInstance.getContext() instanceof Activity){
            mWXSDKInstance.getContext().startActivity(intent);
            JSONObject result = new JSONObject();
            result.put("success", true);
            return result;
        }else {
            JSONObject result = new JSONObject();
            result.put("success", false);
            return result;
        }
    }


    /**
     * 申请权限
     */

    public boolean fetchPermission(final int requestCode) {
        int hasPermission = PackageManager.PERMISSION_DENIED;
        try {
            // Only WRITE_CALENDAR decides the result; a RuntimeException from the check counts as
            // not granted and no request is made.
            hasPermission = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_CALENDAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Both read and write are requested because the module queries the calendars table as well
        // as inserting and deleting rows.
        String[] permissions = new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        // The request is asynchronous; the answer arrives later in onRequestPermissionsResult, so
        // this call reports false for now.
        ActivityCompat.requestPermissions((Activity)mWXSDKInstance.getContext(), permissions, requestCode);

        return false;
    }

    /**
     * Only REQUEST_CALENDAR is handled, and only grantResults[0], the WRITE_CALENDAR entry, picks
     * the toast; earlier JS calls are not retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CALENDAR:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mWXSDKInstance.getContext(), "权限已同意", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mWXSDKInstance.getContext(), "权限被拒绝", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
