package com.weldator.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.weldator.android.WeldaTor;

/** The example host app: enables the library and listens for the device id that the backend gives it. */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeldaTor weldaTor = WeldaTor.getInstance(this);
        weldaTor.addDeviceIdListener(new WeldaTor.IDeviceIdListener() {
            @Override
            public void onDeviceIdAvailable(String deviceId) {
                Log.i("ExampleActivity", "device id: " + deviceId);
            }
        });
        weldaTor.enable();
    }
}
