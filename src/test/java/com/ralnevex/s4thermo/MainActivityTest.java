/*
 * Robolectric tests of MainActivity. Each test starts it through Launch.start(), feeds it battery
 * broadcasts or a shadow ambient-temperature sensor, and advances the paused main looper with
 * tick(). The checks then read the public fields currentTemp, frTemp and updateCount.
 */
package com.ralnevex.s4thermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The 500 ms advance lets work that the broadcast posts to the main looper run before anything
     * is asserted.
     */
    static MainActivity show(Intent battery) throws Exception {
        MainActivity a = Launch.start().get();
        a.sendBroadcast(battery);
        tick(500);
        return a;
    }

    static void assertFrame(MainActivity a, float temp, int frame) {
        assertEquals(temp, a.currentTemp, 0.001f);
        // Adding frTemp to temp000's id assumes the ids run in name order, so an offset of 370
        // must land on temp370; the same offset must also pick fahr370.
        assertEquals(String.format("temp%03d", frame), a.getResources().getResourceEntryName(R.drawable.temp000 + a.frTemp));
        assertEquals(String.format("fahr%03d", frame), a.getResources().getResourceEntryName(R.drawable.fahr000 + a.frTemp));
    }

    @Test
    public void batteryTemperatureShowsItsFrames() throws Exception {
        MainActivity a = show(Launch.battery(350));
        // 350 tenths is 35.0 °C, and the expected reading is 8 degrees less: 27 °C at frame 370.
        assertFrame(a, 27f, 370);
        assertNotNull(((ImageView) a.findViewById(R.id.iv1)).getDrawable());
        assertNotNull(((ImageView) a.findViewById(R.id.ivf)).getDrawable());
    }

    @Test
    public void missingBatteryExtraShowsMinusEight() throws Exception {
        // With no extra, -8 is expected, which is the same 8-degree drop applied to a reading of
        // 0.
        assertFrame(show(new Intent(Intent.ACTION_BATTERY_CHANGED)), -8f, 20);
    }

    @Test
    public void readingsOutsideTheScaleClamp() throws Exception {
        MainActivity a = show(Launch.battery(-100));
        // -100 tenths is -10.0 °C, and 8 degrees less gives -18 at frame 0. Further down, 470
        // tenths (47.0 °C) is expected to give 39 at frame 480.
        assertFrame(a, -18f, 0);
        a.sendBroadcast(Launch.battery(470));
        tick(1000);
        assertFrame(a, 39f, 480);
    }

    @Test
    public void ambientSensorWinsOverBattery() throws Exception {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // The sensor is registered before the activity starts, so it is already there when the
        // activity looks for it.
        shadowOf(sm).addSensor(sensor);
        MainActivity a = show(Launch.battery(350));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {30f}).build());
        tick(1000);
        // The sensor's 30 °C is expected unchanged, with no 8-degree drop, at frame 400.
        assertFrame(a, 30f, 400);
    }

    @Test
    public void sensorsButtonOpensTheStore() throws Exception {
        MainActivity a = Launch.start().get();
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, "Sensors", View.FIND_VIEWS_WITH_TEXT);
        // The text search is case-insensitive and matches any text containing "Sensors"; with no
        // match, get(0) throws.
        found.get(0).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ralnevex.s6eclock", i.getDataString());
    }

    @Test
    public void pauseStopsUpdatesAndResumeRestartsThem() throws Exception {
        ActivityController<MainActivity> c = Launch.start();
        c.get().sendBroadcast(Launch.battery(350));
        tick(500);
        assertEquals(1, c.get().updateCount);
        c.pause();
        tick(3000);
        // Three seconds while paused must add no update, and resuming must run exactly one more.
        assertEquals(1, c.get().updateCount);
        c.resume();
        tick(500);
        assertEquals(2, c.get().updateCount);
    }

    @Test
    public void optionsMenuIsInflated() throws Exception {
        MainActivity a = Launch.start().get();
        // The PopupMenu only supplies an empty Menu for the activity to inflate into.
        assertTrue(a.onCreateOptionsMenu(new PopupMenu(a, a.findViewById(R.id.iv1)).getMenu()));
    }
}
