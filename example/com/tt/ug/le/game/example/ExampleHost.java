/*
 * Drives the SDK as an embedding app would, under Robolectric, and prints each answer. A local
 * SettingsServer serves the settings, and ConfigManager.init gets an extra config that points the
 * settings fetch at it. The run then registers CalendarProviderStub, builds an activity and runs
 * five calendar jobs in order, each finishing before the next starts. Last it starts the settings
 * fetch and waits on a latch that the update listener counts down, then reads the invite code
 * patterns and the UI config.
 */
package com.tt.ug.le.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tt.ug.le.game.CalendarReminderManager;
import com.tt.ug.le.game.ConfigManager;
import com.tt.ug.le.game.InitSettingsManager;
import com.tt.ug.le.game.UIConfigLoader;
import com.tt.ug.le.game.stubs.CalendarProviderStub;
import com.tt.ug.le.game.stubs.PermissionDialogStub;
import com.tt.ug.le.game.stubs.SettingsServer;

/**
 * Does a host app's part with the stand-ins from stubs/ and prints what the SDK answers. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Indexed by the integer code handed to the result callback. Slot 0 is empty because step
     * treats 0 as "no result yet".
     */
    private static final String[] RESULTS = {"", "RESULT_SUCCESS", "RESULT_FAILURE", "RESULT_PERMISSION_DENIED"};

    private Activity activity;

    @Test
    public void run() throws Exception {
        // Each setting's value is itself a string; the patterns value holds an encoded JSON array,
        // hence the layered escaping.
        SettingsServer server = new SettingsServer("{\"inv_code_patterns\":{\"value\":\"[\\\"CAT\\\\\\\\d+\\\",\\\"LC[A-Z]{4}\\\"]\"},"
                + "\"enable_big_red_packet\":{\"value\":\"true\"}}");
        // InitSettingsRequest reads "init_settings_url" from this extra config in place of its
        // built-in address.
        JSONObject extra = new JSONObject().put("init_settings_url", server.url("/init_settings"));
        CountDownLatch fetched = new CountDownLatch(1);
        ConfigManager.init(RuntimeEnvironment.getApplication(), () -> extra, settings -> {
            System.out.println("settings update: " + settings);
            fetched.countDown();
        });
        // Registered before any calendar job, so the content resolver's calls for the calendar
        // authority reach this provider.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        CalendarReminderManager calendar = CalendarReminderManager.getInstance();
        step("add \"Daily sign-in\"", cb -> calendar.addEventWithPermission(activity, "Daily sign-in", 9, 30, 7, cb));
        step("add \"Evening bonus\"", cb -> calendar.addEventWithPermission(activity, "Evening bonus", 20, 15, 3, cb));
        step("check \"Daily sign-in\"", cb -> calendar.checkEventWithPermission(activity, "Daily sign-in", cb));
        step("check \"Unknown\"", cb -> calendar.checkEventWithPermission(activity, "Unknown", cb));
        step("delete \"Evening bonus\"", cb -> calendar.deleteEventWithPermission(activity, "Evening bonus", cb));

        InitSettingsManager.getInstance().fetchInitSettings();
        // The boolean from await is ignored: after five seconds the run goes on whether or not the
        // fetch finished.
        fetched.await(5, TimeUnit.SECONDS);
        System.out.println("invite code patterns: " + InitSettingsManager.getInstance().getInviteCodePatterns());
        System.out.println("UI config: " + UIConfigLoader.getUIConfig());
        server.stop();
    }

    // Runs one calendar job, granting the permission request when it appears, and prints its result.
    private void step(String job, java.util.function.Consumer<CalendarReminderManager.ResultCallback> call) throws InterruptedException {
        // Stays 0 until the manager calls back.
        AtomicInteger result = new AtomicInteger();
        call.accept(result::set);
        // There is no timeout: the loop runs until the callback sets a nonzero code.
        while (result.get() == 0) {
            // Running the main looper's posted work lets the permission fragment start its request
            // and lets the result reach the callback.
            shadowOf(Looper.getMainLooper()).idle();
            // answer returns true only when a permission request is pending, so the grant is
            // printed only on rounds where one was answered.
            if (PermissionDialogStub.answer(activity, true)) {
                System.out.println("calendar permissions requested: granted");
            }
            Thread.sleep(10);
        }
        System.out.println(job + ": " + RESULTS[result.get()]);
    }
}
