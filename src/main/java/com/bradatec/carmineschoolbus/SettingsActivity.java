package com.bradatec.carmineschoolbus;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's settings. The screen's own content is not part of this app yet: it opens with its title.
 */
public class SettingsActivity extends AppCompatActivity {
}
