package com.bradatec.carmineschoolbus;

import android.support.v7.app.AppCompatActivity;

/**
 * Marking home as the pickup/drop place. The screen's own content is not part of this app yet: it opens with its title.
 */
public class SetHomeActivity extends AppCompatActivity {
}
