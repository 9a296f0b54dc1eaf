package com.bradatec.carmineschoolbus;

import android.support.v7.app.AppCompatActivity;

/**
 * The parent's notifications. The screen's own content is not part of this app yet: it opens with its title.
 */
public class NotificationActivity extends AppCompatActivity {
}
