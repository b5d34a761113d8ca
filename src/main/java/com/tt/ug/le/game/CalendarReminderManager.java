/*
 * Schedules daily repeating reminder events in the device calendar through the Calendar content
 * provider, and checks for or deletes events by exact title. The public WithPermission methods
 * check both calendar permissions through ConfigManager, run the blocking provider work on
 * ThreadExecutor, and report one of the RESULT_ codes on the main thread through postResult.
 * Adding first finds or creates a calendar and skips insertion when a live event with the same
 * title exists. Otherwise it inserts the event, then a reminder that fires at the event's start.
 * Provider URIs and calendar account values start as defaults and can be replaced from the extra
 * config in the singleton's constructor.
 */
package com.tt.ug.le.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

import com.bytedance.ug.sdk.luckycat.api.callback.IPermissionsResultCallback;

public final class CalendarReminderManager {

    private final static String TAG = "CalendarReminderManager";

    /**
     * Provider URIs and calendar account values; after field initialization they are assigned only
     * in the constructor, so every later call uses the values fixed there.
     */
    private String CALANDER_URL = "content://com.android.calendar/calendars";
    private String CALANDER_EVENT_URL = "content://com.android.calendar/events";
    private String CALANDER_REMIDER_URL = "content://com.android.calendar/reminders";
    private String CALENDARS_NAME = "luckycatCalendar";
    private String CALENDARS_ACCOUNT_NAME = "reminder@sdk.example";
    private String CALENDARS_ACCOUNT_TYPE = "com.bytedance.ug.sdk.luckycat";
    private String CALENDARS_DISPLAY_NAME = "招财猫";

    /**
     * Converts minutes to seconds for the event duration string.
     */
    private final static int SECONDS_PER_MINUTE = 60;

    /**
     * Receives one of RESULT_SUCCESS, RESULT_FAILURE or RESULT_PERMISSION_DENIED, on the main
     * thread because every result goes through postResult.
     */
    public interface ResultCallback {
        void onResult(int result);
    }

    /**
     * 添加事件成功
     */
    public static final int RESULT_SUCCESS = 1;

    /**
     * 添加事件失败，原因：1.没权限，2.插入时异常
     */
    public static final int RESULT_FAILURE = 2;

    /**
     * 授权失败，用户拒绝授权
     */
    public static final int RESULT_PERMISSION_DENIED = 3;

    private CalendarReminderManager() {
        // Runs once, on the first getInstance call. A key missing from calendar_default_data keeps
        // the field's default, because optString falls back to the current value. A null config or
        // missing object leaves all defaults. A thrown error is only logged, and fields assigned
        // before it keep their new values.
        try {
            ConfigManager configManager = ConfigManager.InstanceHolder.getInstance();
            JSONObject extraConfig = configManager.config != null ? configManager.config.getExtraConfig() : null;
            if (extraConfig == null) return;
            JSONObject obj = extraConfig.optJSONObject("calendar_default_data");
            if (obj == null) return;

            // 初始化默认值
            CALANDER_URL = obj.optString("calendar_url", CALANDER_URL);
            CALANDER_EVENT_URL = obj.optString("calendar_event_url", CALANDER_EVENT_URL);
            CALANDER_REMIDER_URL = obj.optString("calendar_remind_url", CALANDER_REMIDER_URL);
            CALENDARS_NAME = obj.optString("calendar_name", CALENDARS_NAME);
            CALENDARS_ACCOUNT_NAME = obj.optString("calendar_account_name", CALENDARS_ACCOUNT_NAME);
            CALENDARS_ACCOUNT_TYPE = obj.optString("calendar_account_type", CALENDARS_ACCOUNT_TYPE);
            CALENDARS_DISPLAY_NAME = obj.optString("calendar_display_name", CALENDARS_DISPLAY_NAME);

        } catch (Throwable t) {
            Logger.debug(t.getMessage());
        }
    }

    /**
     * The holder class defers construction, and so the constructor's config read, until this first
     * call.
     */
    public static CalendarReminderManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 获取日历账户的ID，如果没有日历账户，需要先创建一个日历账户，然后在返回此日历账户的ID
     */
    @SuppressLint({"MissingPermission", "Range"})
    private int getOrCreateCalendarId(@NonNull Context context) {
        // Reuses the first existing calendar if there is one; otherwise inserts this calendar and
        // queries again. Returns -1 when the insert fails or the second query finds nothing.
        int calenderId = queryCalendarId(context);
        if (calenderId >= 0) {
            return calenderId;
        }

        long result = insertCalendar(context);
        if (result >= 0) {
            return queryCalendarId(context);
        } else {
            return -1;
        }
    }

    @SuppressLint({"MissingPermission", "Range"})
    private int queryCalendarId(@NonNull Context context) {
        int calenderId = -1;
        Cursor cursor = null;
        try {
            // Queries every calendar with no filter and takes the _ID of the first row, whichever
            // account owns it. Returns -1 when the provider gives no cursor or no rows. There is
            // no catch here, so query exceptions reach the caller; the finally block only closes
            // the cursor.
            cursor = context.getContentResolver().query(Uri.parse(CALANDER_URL), null, null, null, null);
            if (cursor == null) {
                return calenderId;
            }
            int numResult = cursor.getCount();
            if (numResult <= 0) {
                return calenderId;
            } else {
                cursor.moveToFirst();
                calenderId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable t) {
                    Logger.error(TAG, t.getMessage());
                }
            }
        }

        return calenderId;
    }


    /**
     * 添加日历账户
     */
    private long insertCalendar(@NonNull Context context) {
        // Returns the new row ID parsed from the inserted URI, or -1 when the provider returns
        // null or throws.
        long id = -1;
        TimeZone timeZone = TimeZone.getDefault();

        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);

        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        try {
            Uri calendarUri = Uri.parse(CALANDER_URL);
            // The provider accepts calendar inserts only from sync-adapter callers, so the URI
            // carries CALLER_IS_SYNCADAPTER together with the matching account name and type.
            calendarUri = calendarUri.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                    .build();

            Uri result = context.getContentResolver().insert(calendarUri, value);
            id = result == null ? -1 : ContentUris.parseId(result);
        } catch (Throwable t) {
            Logger.error(TAG, t.getMessage());
        }
        return id;
    }

    /**
     * Builds an RFC 2445 duration in seconds for Events.DURATION. For example, 30 minutes gives 30
     * * 60 = 1800 and the string P1800S.
     */
    private static String buildDurationString(int duration) {
        StringBuilder builder = new StringBuilder();
        builder.append("P");
        builder.append(duration * SECONDS_PER_MINUTE);
        builder.append("S");
        return builder.toString();
    }

    /**
     * 添加日历事件
     *
     * @param title        事件标题
     * @param hourOfDay    事件首次提醒的小时
     * @param durationMins 事件持续时长（分钟）
     * @param totalEvents  事件循环次数
     */
    @WorkerThread
    final boolean addEvent(@NonNull Context context, @NonNull String title, int hourOfDay, int durationMins, int totalEvents) {
        // Rejects a null context, an empty title or a non-positive duration before touching the
        // provider.
        if (context == null || TextUtils.isEmpty(title) || durationMins <= 0) {
            return false;
        }

        int calendarId = getOrCreateCalendarId(context);
        if (calendarId < 0) {
            return false;
        }

        // An existing non-deleted event with the same title counts as success, so repeated calls
        // add no duplicate. Its start, duration and repeat count are not compared.
        if (hasEvent(context, title)) {
            return true;
        }

        try {
            Calendar currentTime = Calendar.getInstance();
            Calendar calendarEvent = Calendar.getInstance();
            // Picks the next start at hourOfDay:00; once the current hour has reached hourOfDay,
            // that start is tomorrow. At 14:30, hourOfDay 9 or 14 gives tomorrow at that hour,
            // while hourOfDay 20 gives today at 20:00. Day plus one past the month's end rolls
            // into the next month because Calendar is lenient by default. Seconds and milliseconds
            // stay from the current time, since set(year, month, day, hour, minute) does not clear
            // them.
            if (currentTime.get(Calendar.HOUR_OF_DAY) >= hourOfDay) {
                calendarEvent.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH) + 1, hourOfDay, 0);
            } else {
                calendarEvent.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH), hourOfDay, 0);
            }
            long startTime = calendarEvent.getTime().getTime();
            //使用相应内容创建事件
            ContentValues event = new ContentValues();
            event.put(Events.TITLE, title);
            event.put(Events.CALENDAR_ID, calendarId);
            event.put(Events.DTSTART, startTime);
            // Recurring events in the provider take DURATION instead of DTEND.
            event.put(Events.DURATION, buildDurationString(durationMins));
            event.put(Events.HAS_ALARM, 1);
            //设置重复
            String rRule = "FREQ=DAILY;COUNT=" + totalEvents + ";";
            event.put(Events.RRULE, rRule);
            //将事件插入到数据库中
            event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri newEvent = context.getContentResolver().insert(Uri.parse(CALANDER_EVENT_URL), event);
            if (newEvent == null) {
                return false;
            }

            //创建事件提醒
            ContentValues values = new ContentValues();
            // A reminder with MINUTES 0 and METHOD_ALERT alerts at the event's start, linked by
            // the ID parsed from the returned event URI. If this insert returns null, false is
            // returned and the event row already inserted stays in place.
            long eventId = ContentUris.parseId(newEvent);
            values.put(Reminders.MINUTES, 0);
            values.put(Reminders.EVENT_ID, eventId);
            values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            Uri newReminder = context.getContentResolver().insert(Uri.parse(CALANDER_REMIDER_URL), values);
            if (newReminder == null) {
                return false;
            }
        } catch (Throwable t) {
            // Any provider or parsing error inside the try is logged and reported as failure.
            Logger.error(TAG, t.getMessage());
            return false;
        }

        return true;
    }

    /**
     * 日历中是否有该事件
     */
    @SuppressLint("Range")
    @WorkerThread
    boolean hasEvent(@NonNull Context context, @NonNull String title) {
        if (context == null || TextUtils.isEmpty(title)) {
            return false;
        }

        Cursor eventCursor = null;
        String eventTitle;
        boolean deleted;
        boolean hasEvent = false;
        try {
            // Loads every event with no selection and scans the rows in memory. A match needs an
            // exact, case-sensitive title on a row whose DELETED flag is not 1, and the scan stops
            // at the first match. Errors are logged and give false, the same result as no match.
            eventCursor = context.getContentResolver().query(Uri.parse(CALANDER_EVENT_URL), null, null, null, null);
            if (eventCursor != null && eventCursor.getCount() > 0) {
                //遍历所有事件，跳过所有已经删除的事件
                eventCursor.moveToFirst();
                while (!eventCursor.isAfterLast()) {
                    eventTitle = eventCursor.getString(eventCursor.getColumnIndex(Events.TITLE));
                    deleted = eventCursor.getInt(eventCursor.getColumnIndex(Events.DELETED)) == 1;
                    if (title.equals(eventTitle) && !deleted) {
                        hasEvent = true;
                        break;
                    }
                    eventCursor.moveToNext();
                }
            }
        } catch (Throwable t) {
            Logger.error(TAG, t.getMessage());
        } finally {
            if (eventCursor != null) {
                try {
                    eventCursor.close();
                } catch (Throwable t) {
                    Logger.error(TAG, t.getMessage());
                }
            }
        }
        return hasEvent;
    }

    /**
     * 删除指定日历事件
     */
    @SuppressLint({"MissingPermission", "Range"})
    @WorkerThread
    boolean deleteEvent(@NonNull Context context, @NonNull String title) {
        if (context == null || TextUtils.isEmpty(title)) {
            return false;
        }

        Cursor eventCursor = null;
        String eventTitle;
        boolean deleted;
        try {
            // Deletes every non-deleted event whose title matches exactly, not just the first one.
            // Returns false when there is no cursor, no rows or any error. Once rows exist it
            // returns true even if no title matched.
            eventCursor = context.getContentResolver().query(Uri.parse(CALANDER_EVENT_URL), null, null, null, null);
            if (eventCursor == null) {
                return false;
            }
            if (eventCursor.getCount() > 0) {
                //遍历所有事件，跳过所有已经删除的事件
                eventCursor.moveToFirst();
                while (!eventCursor.isAfterLast()) {
                    eventTitle = eventCursor.getString(eventCursor.getColumnIndex(Events.TITLE));
                    deleted = eventCursor.getInt(eventCursor.getColumnIndex(Events.DELETED)) == 1;
                    if (title.equals(eventTitle) && !deleted) {
                        int id = eventCursor.getInt(eventCursor.getColumnIndex(Events._ID));
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse(CALANDER_EVENT_URL), id);
                        int rows = context.getContentResolver().delete(deleteUri, null, null);
                        if (rows == -1) {
                            //事件删除失败
                            return false;
                        }
                    }
                    eventCursor.moveToNext();
                }
            } else {
                return false;
            }
        } catch (Throwable t) {
            Logger.error(TAG, t.getMessage());
            return false;
        } finally {
            if (eventCursor != null) {
                try {
                    eventCursor.close();
                } catch (Throwable t) {
                    Logger.error(TAG, t.getMessage());
                }
            }
        }
        return true;
    }

    private static final class InstanceHolder {
        /**
         * The JVM runs this initializer once, on first access, even when several threads make the
         * first call at once.
         */
        private static CalendarReminderManager sInstance = new CalendarReminderManager();

        public static CalendarReminderManager getInstance() {
            return InstanceHolder.sInstance;
        }
    }

    public void postResult(final int result, final ResultCallback callback) {
        // Posts even when the caller is already on the main thread, so the callback runs on a
        // later turn of the main looper. A null callback is skipped when the Runnable runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * 该方法可能会申请权限
     */
    public final void addEventWithPermission(@NonNull final Activity activity,
                                             @NonNull final String title,
                                             final int hourOfDay,
                                             final int durationMins,
                                             final int totalEvents,
                                             @Nullable final ResultCallback callback) {
        // Provider work always uses the application context; the activity is needed only for the
        // permission request. With both permissions the add runs on ThreadExecutor at once.
        // Otherwise permissions are requested: onGranted runs the same work, and any denial posts
        // RESULT_PERMISSION_DENIED.
        Context ctx = activity.getApplicationContext();
        String[] perms = new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        if (ConfigManager.InstanceHolder.getInstance().hasPermissions(ctx, perms)) {
            ThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean result = addEvent(activity.getApplicationContext(), title, hourOfDay, durationMins, totalEvents);
                    postResult(result ? RESULT_SUCCESS : RESULT_FAILURE, callback);
                }
            });
        } else {
            IPermissionsResultCallback cb = new IPermissionsResultCallback() {
                @Override
                public void onGranted() {
                    ThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean result = addEvent(activity.getApplicationContext(), title, hourOfDay, durationMins, totalEvents);
                            postResult(result ? RESULT_SUCCESS : RESULT_FAILURE, callback);
                        }
                    });
                }

                @Override
                public void onDenied(String permission) {
                    postResult(RESULT_PERMISSION_DENIED, callback);
                }
            };

            ConfigManager.InstanceHolder.getInstance().requestPermissions(activity, perms, cb);
        }
    }

    /**
     * 判断日历中是否有指定标题的事项
     */
    public final void checkEventWithPermission(@NonNull final Activity activity,
                                               @NonNull final String keyword,
                                               @Nullable final ResultCallback callback) {
        // Unlike add and delete, this never requests permission; without both permissions it
        // reports RESULT_PERMISSION_DENIED at once. RESULT_FAILURE covers both a missing event and
        // a query error.
        Context ctx = activity.getApplicationContext();
        String[] perms = new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        if (ConfigManager.InstanceHolder.getInstance().hasPermissions(ctx, perms)) {
            ThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean result = hasEvent(activity.getApplicationContext(), keyword);
                    postResult(result ? RESULT_SUCCESS : RESULT_FAILURE, callback);
                }
            });
        } else {
            postResult(RESULT_PERMISSION_DENIED, callback);
        }
    }

    /**
     * 删除日历中指定标题的事项，可能会申请权限
     */
    public final void deleteEventWithPermission(@NonNull final Activity activity,
                                                @NonNull final String keyword,
                                                @Nullable final ResultCallback callback) {
        // Follows the same permission flow as addEventWithPermission. RESULT_FAILURE also results
        // when the calendar holds no events at all.
        Context ctx = activity.getApplicationContext();
        String[] perms = new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        if (ConfigManager.InstanceHolder.getInstance().hasPermissions(ctx, perms)) {
            ThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean result = deleteEvent(activity.getApplicationContext(), keyword);
                    postResult(result ? RESULT_SUCCESS : RESULT_FAILURE, callback);
                }
            });
        } else {
            IPermissionsResultCallback cb = new IPermissionsResultCallback() {
                @Override
                public void onGranted() {
                    ThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean result = deleteEvent(activity.getApplicationContext(), keyword);
                            postResult(result ? RESULT_SUCCESS : RESULT_FAILURE, callback);
                        }
                    });
                }

                @Override
                public void onDenied(String permission) {
                    postResult(RESULT_PERMISSION_DENIED, callback);
                }
            };
            ConfigManager.InstanceHolder.getInstance().requestPermissions(activity, perms, cb);
        }
    }

}
