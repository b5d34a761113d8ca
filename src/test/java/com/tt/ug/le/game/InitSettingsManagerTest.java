/*
 * Tests InitSettingsManager fetching settings from a local SettingsServer. Its URL is put into the
 * extra config after init, and the update listener adds each delivered settings string to a queue
 * that the tests poll with a timeout. The tests cover handing on and caching a good fetch, turning
 * fetching off, failed fetches leaving the earlier settings in place, and getters that read saved
 * state from the SDK's preferences.
 */
package com.tt.ug.le.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.tt.ug.le.game.stubs.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class InitSettingsManagerTest {

    /**
     * The pattern array has an empty string between its two patterns; the expected lists omit it,
     * so empty patterns are dropped.
     */
    private static final String SETTINGS = "{\"inv_code_patterns\":{\"value\":\"[\\\"CAT\\\\\\\\d+\\\",\\\"\\\",\\\"LC[A-Z]{4}\\\"]\"}}";

    private final BlockingQueue<String> updates = new ArrayBlockingQueue<>(4);
    /**
     * The config lambda returns this same mutable object, so keys put after init are seen by every
     * later fetch.
     */
    private final JSONObject extra = new JSONObject();
    private InitSettingsManager manager;
    private SettingsServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConfigManager.init(app, () -> extra, updates::add);
        manager = InitSettingsManager.getInstance();
        server = new SettingsServer(SETTINGS);
        extra.put("init_settings_url", server.url("/init_settings"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchHandsOnCachesAndKeepsTheSettings() throws Exception {
        manager.fetchInitSettings();
        // poll gives null after five seconds, which fails the comparison.
        assertEquals(SETTINGS, updates.poll(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("CAT\\d+", "LC[A-Z]{4}"), manager.getInviteCodePatterns());
        // A successful fetch is also saved under the "init_settings" preference key.
        assertEquals(SETTINGS, SharedPrefsHelper.getInstance().getString("init_settings", ""));
    }

    @Test
    public void disabledFetchRequestsNothing() throws Exception {
        // With fetching turned off, no update arrives within 500 ms.
        extra.put("enable_init_settings", false);
        manager.fetchInitSettings();
        assertNull(updates.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void failedFetchKeepsTheCachedSettings() throws Exception {
        manager.fetchInitSettings();
        updates.poll(5, TimeUnit.SECONDS);

        // The server answers this path with 404, so the fetch fails.
        extra.put("init_settings_url", server.url("/missing"));
        manager.fetchInitSettings();
        awaitFailureLog(1);
        // A 200 response whose body is a JSON array, not an object, also fails.
        SettingsServer notJson = new SettingsServer("[\"not an object\"]");
        extra.put("init_settings_url", notJson.url("/init_settings"));
        manager.fetchInitSettings();
        awaitFailureLog(2);
        notJson.stop();

        // Neither failure reached the listener, and the earlier patterns and saved settings are
        // unchanged.
        assertTrue(updates.isEmpty());
        assertEquals(Arrays.asList("CAT\\d+", "LC[A-Z]{4}"), manager.getInviteCodePatterns());
        assertEquals(SETTINGS, SharedPrefsHelper.getInstance().getString("init_settings", ""));
    }

    private static void awaitFailureLog(int count) throws InterruptedException {
        // Waits up to about five seconds for the log count under "polaris" to reach count, then
        // requires exactly count. Entries add up within one test, hence 1 and then 2.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("polaris").size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, ShadowLog.getLogsForTag("polaris").size());
    }

    @Test
    public void savedStateReadsThePreferencesAndDefaults() {
        // With nothing saved, the getters give false, false, "" and 0.
        assertFalse(InitSettingsManager.hadTriedShowBigRedPacket());
        assertFalse(InitSettingsManager.hadUploadedInviteCode());
        assertEquals("", InitSettingsManager.getCachedInviteCode());
        assertEquals(0, InitSettingsManager.getNextProfitRemindTime());

        // Writes straight to the SDK's preferences file; mode 0 is MODE_PRIVATE and commit is
        // synchronous, so the getters read the new values right after.
        app.getSharedPreferences(SharedPrefsHelper.PREFS_NAME, 0).edit()
                .putBoolean("key_had_try_show_big_red_packet", true)
                .putBoolean("key_had_upload_invite_code", true)
                .putString("key_invite_code_cache", "CAT123")
                .putLong("key_next_profit_remind_time", 1700000000000L)
                .commit();
        assertTrue(InitSettingsManager.hadTriedShowBigRedPacket());
        assertTrue(InitSettingsManager.hadUploadedInviteCode());
        assertEquals("CAT123", InitSettingsManager.getCachedInviteCode());
        assertEquals(1700000000000L, InitSettingsManager.getNextProfitRemindTime());
    }
}
