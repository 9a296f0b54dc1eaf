package com.bradatec.carmineschoolbus;

import android.support.v7.app.AppCompatActivity;

/**
 * The school's notice board. The screen's own content is not part of this app yet: it opens with its title.
 */
public class NoticeBoardActivity extends AppCompatActivity {
}
