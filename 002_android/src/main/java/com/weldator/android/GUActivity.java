package com.weldator.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Finishes itself in onCreate without showing any content. The remaining callbacks only log the
 * lifecycle under the RELAUNCH tag.
 */
public class GUActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("RELAUNCH", "Activity launched, onCreate");

        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("RELAUNCH", "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("RELAUNCH", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("RELAUNCH", "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("RELAUNCH", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("RELAUNCH", "onDestroy");
    }
}
