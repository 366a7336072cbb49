/*
 * Shows the temperature as a Celsius and a Fahrenheit thermometer picture, redrawn about once a
 * second. The value comes from the ambient temperature sensor when the device has one; otherwise
 * it is estimated from the battery temperature delivered by a broadcast receiver. A
 * self-rescheduling Handler maps that value to a frame index from 0 to 480 and decodes both
 * frames, using options sized from the heap limit. onResume starts the loop and the sensor
 * listener, onPause stops them, and onDestroy also drops the battery receiver registered in
 * onCreate.
 */
package com.ralnevex.s4thermo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity  implements SensorEventListener  {

    /**
     * Degrees Celsius; the sensor callback and the Handler both write it on the main thread.
     */
    float currentTemp = 0;
    ImageView iv1 = null;
    ImageView ivf = null;
    TextView tvInfo = null;
    /**
     * Frame offset, kept within 0 to 480 so the drawable ids it offsets stay in range.
     */
    int frTemp = 310;
    int updateCount = 0;
    BitmapFactory.Options options = null;
    Bitmap bmapCelsius = null;
    Bitmap bmapFahr = null;

    int sampSize = 2;
    /**
     * Battery temperature in tenths of a degree Celsius, as reported by EXTRA_TEMPERATURE.
     */
    int batTemp = 0;

    float maxMem = 0;
    float totalMem = 0;
    float freeMem = 0;
    float initMem = 0;
    float availMem = 0;
    String strTmp = "";

    SensorManager mSensorManager;
    Sensor msTemp;

    int interval = 1000;
    AdView av1 = null;

    /**
     * Each message redraws once and queues the next, so one pending message keeps the loop alive.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Rescheduled before the work so an exception, which the empty catch swallows, does
            // not stop the loop.
            mHandler.sendEmptyMessageDelayed(MSG_CODE, interval);
            try {
                if(msTemp == null)
                {
                    // Battery fallback, for example batTemp 350 gives 35.0 - 8 = 27.0 degrees.
                    currentTemp = batTemp/10f-8;
                }

                //(480*(-10+10))/48 = 0
                //(480*(0+10))/48 = 100
                //(480*(10+10))/48 = 200
                //(480*(20+10))/48 = 300
                //(480*(30+10))/48 = 400
                //(480*(38+10))/48 = 480

                frTemp = (int)(480*(currentTemp+10)/48f);

                // Clamps readings outside -10 to 38 degrees, for example 27.0 gives 480*37/48 =
                // 370, while -15 would give -50 and becomes 0.
                if(currentTemp < -10f) { frTemp = 0; }
                if(currentTemp > 38f) { frTemp = 480; }

                // resource ids of the first Celsius and Fahrenheit frames; frTemp selects the frame
                bmapCelsius = BitmapFactory.decodeResource(getResources(), R.drawable.temp000+frTemp, options);
                // DENSITY_NONE keeps the frame from being rescaled for the screen density when
                // drawn.
                bmapCelsius.setDensity(Bitmap.DENSITY_NONE);
                bmapFahr = BitmapFactory.decodeResource(getResources(), R.drawable.fahr000+frTemp, options);
                bmapFahr.setDensity(Bitmap.DENSITY_NONE);
                iv1 = findViewById(R.id.iv1);
                ivf = findViewById(R.id.ivf);

                iv1.setImageBitmap(bmapCelsius);
                ivf.setImageBitmap(bmapFahr);
                updateCount++;
            } catch(Exception e) { }
        }
    };

    public static final int MSG_CODE = 1;

    /**
     * Returns the heap still obtainable in MiB: unused headroom up to the limit plus free space
     * already allocated, for example 128 - 20 + 5 = 113; also stores maxMem for onCreate.
     */
    public float getAvailMemory()
    {
        maxMem = Runtime.getRuntime().maxMemory()/1024f/1024f;
        totalMem = Runtime.getRuntime().totalMemory()/1024f/1024f;
        freeMem = Runtime.getRuntime().freeMemory()/1024f/1024f;
        return maxMem-totalMem+freeMem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        availMem = getAvailMemory();

        sampSize = 2;

        // With a heap limit of 63 MiB or less, frames decode at half width and height to save
        // memory.
        if(maxMem > 63) { sampSize = 1; }

        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inSampleSize = sampSize;

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        msTemp = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

        // battery
        mBatInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                batTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            }
        };
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so batTemp is filled right after
        // registration.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        av1 = findViewById(R.id.av1);

            AdRequest adRequest = new AdRequest.Builder().build();
            av1.loadAd(adRequest);
    }

    private BroadcastReceiver mBatInfoReceiver;

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // can be safely ignored
    }

    public final void onSensorChanged(SensorEvent event) {

        // Only ambient temperature events update currentTemp; values[0] is in degrees Celsius.
        if(event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
        {
            currentTemp = event.values[0];
        }
    }

    public void clickSensors(View v)
    {
        // Opens this store page in whichever app handles ACTION_VIEW for the URL.
        String url = "https://play.google.com/store/apps/details?id=com.ralnevex.s6eclock";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mHandler.removeMessages(MSG_CODE);
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clearing first guarantees a single redraw loop even if a message is still pending; the
        // first redraw follows after 500 ms.
        mHandler.removeMessages(MSG_CODE);
        mHandler.sendEmptyMessageDelayed(MSG_CODE, 500);
        mSensorManager.registerListener(this, msTemp, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mHandler.removeMessages(MSG_CODE);
        mSensorManager.unregisterListener(this);
        // Pairs with the registration in onCreate.
        unregisterReceiver(mBatInfoReceiver);
        bmapCelsius = null;
        bmapFahr = null;
        options = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}
