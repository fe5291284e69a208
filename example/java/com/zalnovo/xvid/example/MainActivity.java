/*
 * Creates Cordova's activity and loads the launch URL that Cordova read from config.xml;
 * CordovaHost builds this activity under Robolectric.
 */
package com.zalnovo.xvid.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The example app's activity, as Cordova's Android template makes it. */
public class MainActivity extends CordovaActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadUrl(launchUrl);
  }
}
