/*
 * Robolectric tests of CalendarReminderManager, run against CalendarProviderStub registered for
 * the calendar authority. Each test calls ConfigManager.init with a calendar display name and
 * builds a fresh activity. Results are posted to the main thread, so the helpers run the main
 * looper while they poll. Permissions are either granted up front on the shadow application, or
 * answered through PermissionDialogStub once the manager's fragment has made its request.
 */
package com.tt.ug.le.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.tt.ug.le.game.stubs.CalendarProviderStub;
import com.tt.ug.le.game.stubs.PermissionDialogStub;

@RunWith(RobolectricTestRunner.class)
public class CalendarReminderManagerTest {

    /**
     * Granting both lets the manager skip the permission request.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};

    private Application app;
    private Activity activity;
    private CalendarReminderManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The created calendar row is expected to carry this display name.
        JSONObject extra = new JSONObject().put("calendar_default_data", new JSONObject().put("calendar_display_name", "Reminders"));
        ConfigManager.init(app, () -> extra, null);
        manager = CalendarReminderManager.getInstance();
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Waits for the result that the manager posts to the main thread. */
    private static int await(AtomicInteger result) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Returns the value as it stands, 0 if
        // nothing arrived.
        for (int i = 0; i < 500 && result.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private int add(String title) throws InterruptedException {
        AtomicInteger result = new AtomicInteger();
        manager.addEventWithPermission(activity, title, 9, 30, 7, result::set);
        return await(result);
    }

    private int check(String title) throws InterruptedException {
        AtomicInteger result = new AtomicInteger();
        manager.checkEventWithPermission(activity, title, result::set);
        return await(result);
    }

    private Cursor rows(String table) {
        // Reads the whole table; the provider in use ignores selection and returns every row.
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, null, null, null);
        // Moves to the first row so column reads work; the checks read a table that holds one row.
        cursor.moveToFirst();
        return cursor;
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    private void answerPermissionRequest(boolean grant) {
        // Idling first lets the queued fragment add run and make its request; the assertion then
        // requires that a request is pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PermissionDialogStub.answer(activity, grant));
    }

    @Test
    public void addWithPermissionsCreatesCalendarEventAndReminderOnce() throws Exception {
        shadowOf(app).grantPermissions(PERMS);
        assertEquals(CalendarReminderManager.RESULT_SUCCESS, add("Sign in"));
        // A repeated title still reports success, but the counts below show that it adds no second
        // calendar, event or reminder.
        assertEquals(CalendarReminderManager.RESULT_SUCCESS, add("Sign in"));
        // An empty title fails and adds nothing.
        assertEquals(CalendarReminderManager.RESULT_FAILURE, add(""));

        Cursor calendars = rows("calendars");
        assertEquals(1, calendars.getCount());
        assertEquals("Reminders", column(calendars, "calendar_displayName"));
        Cursor events = rows("events");
        assertEquals(1, events.getCount());
        assertEquals("Sign in", column(events, "title"));
        // The recurrence comes from the count argument 7: daily, seven times.
        assertEquals("FREQ=DAILY;COUNT=7;", column(events, "rrule"));
        // The event points at the calendar's row, and the reminder points at the event's row.
        assertEquals(column(calendars, "_id"), column(events, "calendar_id"));
        Cursor reminders = rows("reminders");
        assertEquals(1, reminders.getCount());
        assertEquals(column(events, "_id"), column(reminders, "event_id"));
    }

    @Test
    public void addAsksForPermissionsAndAddsOnlyWhenGranted() throws Exception {
        AtomicInteger denied = new AtomicInteger();
        manager.addEventWithPermission(activity, "Denied", 9, 30, 7, denied::set);
        // No permissions were granted, so the manager asks. Refusing gives PERMISSION_DENIED, and
        // the "Denied" event is never written, as the single "Granted" row below shows.
        answerPermissionRequest(false);
        assertEquals(CalendarReminderManager.RESULT_PERMISSION_DENIED, await(denied));

        AtomicInteger granted = new AtomicInteger();
        manager.addEventWithPermission(activity, "Granted", 9, 30, 7, granted::set);
        answerPermissionRequest(true);
        assertEquals(CalendarReminderManager.RESULT_SUCCESS, await(granted));
        Cursor events = rows("events");
        assertEquals(1, events.getCount());
        assertEquals("Granted", column(events, "title"));
    }

    @Test
    public void permissionRequestSurvivesTheActivityBeingRecreated() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        AtomicInteger result = new AtomicInteger();
        manager.addEventWithPermission(controller.get(), "Rotated", 9, 30, 7, result::set);
        // Lets the manager's fragment be added and make its request on the first activity.
        shadowOf(Looper.getMainLooper()).idle();

        // after the process is gone, the activity comes back from its saved state alone
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // A separate activity built from the saved state gets its fragment back through the no-arg
        // constructor with null fields; this checks that this path removes that fragment without
        // failing.
        Robolectric.buildActivity(Activity.class).setup(saved);

        // After a plain recreation, the answer is given on the new activity and must still reach
        // the callback held by the retained fragment.
        activity = controller.recreate().get();
        answerPermissionRequest(true);
        assertEquals(CalendarReminderManager.RESULT_SUCCESS, await(result));
    }

    @Test
    public void checkAnswersWhetherTheTitleExistsAndNeverAsks() throws Exception {
        // With no permissions, check reports PERMISSION_DENIED at once.
        assertEquals(CalendarReminderManager.RESULT_PERMISSION_DENIED, check("Sign in"));
        // Shows that check started no permission request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(PERMS);
        add("Sign in");
        assertEquals(CalendarReminderManager.RESULT_SUCCESS, check("Sign in"));
        // An existing title gives SUCCESS and a missing one gives FAILURE.
        assertEquals(CalendarReminderManager.RESULT_FAILURE, check("Other"));
    }

    @Test
    public void deleteRemovesTheEvent() throws Exception {
        shadowOf(app).grantPermissions(PERMS);
        add("Sign in");
        add("Keep");
        AtomicInteger result = new AtomicInteger();
        // Only the event titled "Sign in" goes; "Keep" is still found afterwards.
        manager.deleteEventWithPermission(activity, "Sign in", result::set);
        assertEquals(CalendarReminderManager.RESULT_SUCCESS, await(result));
        assertEquals(CalendarReminderManager.RESULT_FAILURE, check("Sign in"));
        assertEquals(CalendarReminderManager.RESULT_SUCCESS, check("Keep"));
    }
}
