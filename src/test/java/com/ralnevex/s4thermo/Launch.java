/*
 * Robolectric harness that launches the app and feeds it a battery broadcast. MainActivityTest
 * reuses start() and battery(). run() lets the main looper settle, prints currentTemp and frTemp,
 * then renders the decor view to a PNG.
 */
package com.ralnevex.s4thermo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

// The launcher's part: mvn -q test -Dtest=Launch -Dbattery=350 starts the app, sends the battery
// temperature (tenths of a degree), prints what the app shows and draws it to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher entry, not a literal; with no
        // launcher activity the intent is null and the next line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> c = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views are laid out before anything is sent.
        return Robolectric.buildActivity(c, intent).setup();
    }

    static Intent battery(int tenths) {
        // The value is in tenths of a degree Celsius, so 350 means 35.0.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths);
    }

    @Test
    public void run() throws Exception {
        MainActivity a = start().get();
        // The battery system property picks the reading; when it is absent or not a number, 350 is
        // used.
        a.sendBroadcast(battery(Integer.getInteger("battery", 350)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println(a.currentTemp + " °C, frame " + a.frTemp);
        View v = a.getWindow().getDecorView();
        // This needs a laid-out decor view, because a zero width or height makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
