/*
 * Runs the whole start path. It finds the launcher from the package's launch intent instead of
 * naming a class, checks that an empty number is refused, logs in, then launches HomeActivity with
 * the started intent and waits for its first student. It reuses HomeActivityTest.await, so a
 * server reply that never arrives fails as "timed out".
 */
package com.bradatec.carmineschoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the manifest's launcher, logging in against the server stand-in that the build starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherRefusesEmptyNumberThenLogsInAndHomeShowsFirstStudent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reading the launch intent makes the test follow whichever activity the manifest marks as
        // launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(launcher, launch).setup().get();

        EditText mobile = login.findViewById(R.id.mobile);
        // A click with the field empty sets an error on it and starts nothing.
        login.findViewById(R.id.login).performClick();
        assertNotNull(mobile.getError());
        assertNull(shadowOf(login).getNextStartedActivity());

        mobile.setText("9876543210");
        login.findViewById(R.id.login).performClick();
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The number is saved before the home screen opens, so HomeActivity sees a logged-in user.
        assertEquals("9876543210", new UserLocalStore(app).getLoggedInUser().mobile);

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The title becomes the first student's name only after the server's students reply has
        // been handled.
        HomeActivityTest.await(() -> "Anita Rao".contentEquals(activity.getTitle()));
        assertEquals("Anita Rao", activity.getTitle().toString());
    }
}
