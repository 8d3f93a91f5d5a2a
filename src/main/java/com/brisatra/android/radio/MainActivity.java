package com.brisatra.android.radio;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's only activity: Cordova reads res/xml/config.xml and loads the launch URL.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
