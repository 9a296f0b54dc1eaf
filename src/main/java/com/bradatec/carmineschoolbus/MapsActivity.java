package com.bradatec.carmineschoolbus;

import android.support.v7.app.AppCompatActivity;

/**
 * The bus on the map. The screen's own content is not part of this app yet: it opens with its title.
 */
public class MapsActivity extends AppCompatActivity {
}
