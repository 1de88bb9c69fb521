/*
 * Checks the app's core pieces inside the Application that Robolectric creates for each test, with
 * no network: the fields the Application's startup fills, date wording and parsing, distance
 * wording, how a moment's JSON becomes rows of photos, how the location tracker picks a fix from
 * the shadowed LocationManager, and how JsonResponse reads values as strings. Each test reads only
 * what it sets up itself or what the startup sets.
 */
package com.callarel.vida.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.callarel.api.JsonResponse;
import com.callarel.app.App;
import com.callarel.app.DeviceInfo;
import com.callarel.util.DateUtils;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.LocationTracker;
import com.callarel.vida.v2.auth.ConvertUtil;
import com.callarel.vida.v2.model.MomentEntry;
import com.callarel.vida.v2.model.PhotoGrid;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The core layers as the app joins them, without the server. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void applicationStartsWhole() {
        // Robolectric instantiates the application class the manifest names; the asserts after it
        // read values left by that class's startup.
        assertSame(VidaApp.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals("dv", DeviceInfo.marketName);
        assertEquals("vida-android", DeviceInfo.appKey);
        // Only the prefix is checked, so the rest of the token may differ from run to run.
        assertTrue(App.deviceToken.startsWith("vida"));
        assertNotNull(VidaApp.typeface);
        assertEquals("dv", ErrorReporter.getInstance().getCustomData("Market"));
    }

    @Test
    public void timeAgoRoundsToTheNearestUnitAndParsesBothDateForms() {
        // The shift in timeAgo makes the dates compare as UTC+8 wall time.
        long shift = 28800000 - TimeZone.getDefault().getRawOffset();
        // 28800000 ms is eight hours; in a UTC default zone the shift is 28800000 and in a UTC+8
        // zone it is 0, so each date below lands the stated span before now once timeAgo applies
        // its own shift.
        Date now = new Date(1700000000000L);
        assertEquals("just now", DateUtils.timeAgo(new Date(now.getTime() + shift - 30 * 1000), now));
        // 5400 seconds is an hour and a half, which rounds up to two hours; 30 seconds is still
        // "just now".
        assertEquals("2 hours ago", DateUtils.timeAgo(new Date(now.getTime() + shift - 5400 * 1000), now));
        assertEquals("3 days ago", DateUtils.timeAgo(new Date(now.getTime() + shift - 3 * 86400 * 1000L), now));
        // A null date gives "-" rather than throwing.
        assertEquals("-", DateUtils.timeAgo(null, now));

        Calendar c = Calendar.getInstance();
        // The slash form is read as year, month, day; the ISO form with a trailing Z below must
        // parse too.
        c.setTime(DateUtils.parseDate("2013/05/04 10:20:30"));
        assertEquals(2013, c.get(Calendar.YEAR));
        assertEquals(4, c.get(Calendar.DATE));
        c.setTime(DateUtils.parseDate("2013-05-04T10:20:30Z"));
        assertEquals(20, c.get(Calendar.MINUTE));
        // Text in neither form gives null rather than an exception.
        assertNull(DateUtils.parseDate("yesterday"));
        // A photo's EXIF time is on a 24-hour clock.
        c.setTime(ConvertUtil.parseDate("2013:05:04 12:20:30"));
        // The hour stays 12, which shows the pattern reads hours on a 24-hour clock.
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void distancesGoUpToTheNextBucket() {
        // Each distance names the bucket above it: 99 to 100 m, 350 to 500 m, 1500 to 2 km; 5000
        // already reads "over 5 km", so the 5 km bound is not inside the last bucket.
        assertEquals("within 100 m", DeviceUtils.formatDistance(99));
        assertEquals("within 500 m", DeviceUtils.formatDistance(350));
        assertEquals("within 2 km", DeviceUtils.formatDistance(1500));
        assertEquals("over 5 km", DeviceUtils.formatDistance(5000));
    }

    @Test
    public void aMomentLaysItsPhotosOutInAtMostThreeRowsOfWeightSeven() throws Exception {
        JSONArray activities = new JSONArray();
        int[][] sizes = {{300, 300}, {600, 300}, {300, 400}, {900, 300}, {300, 300}, {500, 300}, {300, 300}, {300, 300}, {300, 300}};
        for (int i = 0; i < sizes.length; i++) {
            // Even indexes 0, 2, 4, 6 and 8 get a latitude of 31.2 and odd ones 0, which gives the
            // five located activities counted at the end.
            activities.put(new JSONObject().put("id", i + 1).put("lat", i % 2 == 0 ? 31.2 : 0)
                    .put("lng", 121.4).put("width", sizes[i][0]).put("height", sizes[i][1]));
        }
        JSONObject json = new JSONObject()
                .put("user", new JSONObject().put("id", 7).put("name", "ann"))
                .put("moment", new JSONObject().put("id", 5).put("name", "trip"))
                .put("activities", activities);
        // The constructor reads the whole layout from the JSON at once; the title comes from the
        // moment's name.
        MomentEntry entry = new MomentEntry(json);
        assertEquals("trip", entry.title);
        // Weights 2,3,2 | 5,2 | 3,2,2 fill three rows of 7; the ninth photo would open a fourth.
        assertEquals(3, entry.rows.size());
        int placed = 0;
        for (PhotoGrid.PhotoGridRow row : entry.rows) {
            assertEquals(7, row.getWeight());
            placed += row.getPhotos().size();
        }
        // Eight of the nine photos are placed; the ninth is left out rather than given a row of
        // its own.
        assertEquals(8, placed);
        // Only located activities add coordinates.
        assertEquals(5, entry.lats.size());
    }

    @Test
    public void theSystemsLastFixBecomesTheLocationAndAStaleOneDoesNot() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.4);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        // Both are set on the shadow so the network provider is on and reports this fix as its
        // last one.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        LocationTracker tracker = App.getLocationTracker();
        // refreshLocation reads the system's last fix, so the tracker holds the network fix at
        // 31.2.
        tracker.refreshLocation();
        assertEquals(31.2, tracker.getLastLocation().getLatitude(), 1e-6);

        Location stale = new Location(LocationManager.GPS_PROVIDER);
        stale.setLatitude(10);
        stale.setAccuracy(5);
        // Five minutes older than the kept fix, although far more accurate (5 m against 50 m); the
        // assert below shows the tracker keeps the newer fix.
        stale.setTime(fix.getTime() - 5 * 60 * 1000);
        tracker.onLocationUpdate("gaode.gps", stale);
        assertEquals(31.2, tracker.getLastLocation().getLatitude(), 1e-6);
        assertTrue(tracker.isLocationEnabled());

        // The updates go on after the start: a fix that comes a moment later is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy of the fix, moved by 0.1 degree and one second newer, so nothing but its arrival
        // differs.
        Location moved = new Location(fix);
        moved.setLatitude(31.3);
        moved.setTime(fix.getTime() + 1000);
        // Hands the fix to the listeners registered on the manager; the idle after it runs the
        // callbacks queued on the main looper.
        shadowOf(manager).simulateLocation(moved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.3, tracker.getLastLocation().getLatitude(), 1e-6);
    }

    @Test
    public void anAnswersNumberReadsAsItsText() {
        // One number, one string and one JSON null.
        JsonResponse answer = JsonResponse.parse("{\"level\":4,\"day\":\"Thu\",\"code\":null}");
        // The number 4 is read back as the text "4".
        assertEquals("4", answer.optString("level"));
        assertEquals("Thu", answer.optString("day"));
        // A JSON null reads as an empty string, not as the word "null".
        assertEquals("", answer.optString("code"));
    }
}
