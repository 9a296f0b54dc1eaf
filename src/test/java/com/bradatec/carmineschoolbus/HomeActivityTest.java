/*
 * Robolectric tests that drive HomeActivity through the SharedPreferences-backed UserLocalStore
 * and real HTTP calls to Constants.BASE_URL. Each test starts logged in. Server replies land after
 * launch returns, so await idles the main looper until a condition on the store, a dialog or a
 * toast holds. Students come either from a server fetch (launchFetched) or from JSON written
 * straight into the store (launchStored), so outcomes depend on the server's data and on the
 * current hour. Tests that change BASE_URL rely on restoreServer to put it back.
 */
package com.bradatec.carmineschoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * HomeActivity's jobs, after a stored login, against the server stand-in that the build starts
 * (stubs/server.py with stubs/data.json: parent 9876543210, students Anita Rao and Arjun Rao).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The activity writes its state to preferences under this application, so the tests seed that
     * state and inspect it through the same store.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final UserLocalStore store = new UserLocalStore(app);
    /**
     * JUnit builds a new instance per test, so this captures the address before the test body can
     * change the static field.
     */
    private final String baseUrl = Constants.BASE_URL;

    @Before
    public void logIn() {
        // Each test starts logged in as this number, and HomeActivity is launched directly, not
        // through LoginActivity.
        store.storeUserData(new User("9876543210"));
    }

    @After
    public void restoreServer() {
        // BASE_URL is static, so without this restore a changed address would carry over into
        // later tests in the same JVM.
        Constants.BASE_URL = baseUrl;
    }

    /**
     * Polls up to 400 rounds, 25 ms apart (about 10 seconds plus idling time), and idles the main
     * looper each round so posted callbacks such as server replies run. The final check fails the
     * test with "timed out" if the condition never held. It is package-private static so
     * LoginActivityTest can reuse it.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * setup() runs create, start, resume and makes the activity visible, so the fetch or
     * stored-data path of startup has begun when this returns.
     */
    private HomeActivity launch() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Launches with no students stored and waits for the fetch from the server. */
    private HomeActivity launchFetched() throws InterruptedException {
        HomeActivity activity = launch();
        // The last fetch time stays 0 until a students reply has been handled, so a positive value
        // marks the fetch as done.
        await(() -> store.getLastApiHitTime() > 0);
        return activity;
    }

    /** Stores one student whose pickup and drop windows lie 2 and 4 hours ahead, then launches. */
    private HomeActivity launchStored() {
        // The windows are built from the current hour so that now never falls inside either of
        // them. At 22h, for example, pickup is 0:00–0:30 and drop is 2:00–2:30, with the modulo
        // keeping hours in 0–23.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Unquoted keys and single quotes still parse, because Gson's fromJson on a string reads
        // leniently.
        store.saveJsonStringStudent("[{studentId:'S9', name:'Tia',"
                + " pickupRoute:{startTime:'" + (hour + 2) % 24 + ":00', endTime:'" + (hour + 2) % 24 + ":30'},"
                + " dropRoute:{startTime:'" + (hour + 4) % 24 + ":00', endTime:'" + (hour + 4) % 24 + ":30'}}]");
        // The lower-case "s9" still selects S9, because getActiveStudent compares ignoring case.
        store.setSelectedStudent("s9");
        return launch();
    }

    /**
     * Reads the text of a TextView inside a dialog by view id, such as the message or the alert
     * title.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button, then idles the looper so that anything the click handler posts
     * has run before the next assertion.
     */
    private static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeFetchesStudentsWhenNoneStoredThenShowsStoredOnes() throws Exception {
        // With no students stored, launch shows a ProgressDialog while fetching.
        HomeActivity activity = launch();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        await(() -> store.getLastApiHitTime() > 0);
        // After the reply, the progress dialog is dismissed, the first student becomes both the
        // selection and the title, and the whole list is stored as JSON.
        assertTrue(shadowOf(progress).hasBeenDismissed());
        assertEquals("CPS-101", store.getSelectedStudent());
        assertEquals("Anita Rao", activity.getTitle().toString());
        assertTrue(store.getJsonStringStudent().contains("Arjun Rao"));
        // The stored time is in seconds, so it is compared with current milliseconds / 1000,
        // allowing a minute of slack.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - store.getLastApiHitTime()) < 60);
        // The action bar subtitle reports when the data was fetched.
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().startsWith("Updated "));

        // Now that students are stored, a second launch shows no new dialog (the latest one is
        // still the first ProgressDialog) and takes its title from the store.
        HomeActivity again = launch();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("Anita Rao", again.getTitle().toString());
        // The notice board card's label carries a count in parentheses for the active student.
        assertEquals("NOTICEBOARD (3)", ((TextView) again.findViewById(R.id.notificationLabel)).getText().toString());
    }

    @Test
    public void registersForNotificationsThenTestNotificationNamesTheDevice() throws Exception {
        HomeActivity activity = launch();
        // Launch alone triggers registration, and the key finally stored must equal the Firebase
        // token.
        await(() -> store.getFcmKey() != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), store.getFcmKey());

        // The test-notification menu item calls the server, and the resulting toast names the
        // device returned by getDeviceName.
        shadowOf(activity).clickMenuItem(R.id.action_test_notification);
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Test notification"));
        assertEquals("Test notification sent to " + activity.getDeviceName(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkNothingIsFetchedOrRegistered() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network info leaves the device offline, so launch must neither fetch
        // students nor register.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeActivity activity = launch();
        assertEquals("No Internet connection!", ShadowToast.getTextOfLatestToast());
        // Nothing was fetched, so no students JSON exists.
        assertNull(store.getJsonStringStudent());

        ShadowToast.reset();
        // Refresh also stops at the connectivity check and repeats the same toast.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("No Internet connection!", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_test_notification);
        // No key was ever stored, so test notification refuses with its own toast instead of
        // calling the server.
        assertNull(store.getFcmKey());
        assertEquals("Notification service is not yet registered! Try after some time!", ShadowToast.getTextOfLatestToast());

        // With no active student, track bus starts nothing. The change-bus card still shows a
        // dialog, and clicking its OK must not throw.
        activity.findViewById(R.id.card_map).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.card_changebus).performClick();
        clickOk(ShadowDialog.getLatestDialog());
    }

    @Test
    public void trackBusOpensTheMapOfTheRouteInItsWindow() throws Exception {
        // The students, and so the route data checked below, come from the server.
        HomeActivity activity = launchFetched();
        activity.findViewById(R.id.card_map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        // Which route is in its window depends on the hour: at 9:05 Route A (0:00–11:59) applies,
        // at 13:05 Route C (12:00–23:59). The extra is the route name followed by its window in
        // parentheses.
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        assertEquals(morning ? "Route A(0:00 to 11:59)" : "Route C(12:00 to 23:59)", map.getStringExtra("routeDetails"));
        assertEquals("KA-01-F-1234", map.getStringExtra("vehicleName"));
        assertEquals("358240051111110", map.getStringExtra("imei"));
        // showSpeed is true and busRouteFeaturesAllowed is 1, the value of BIT_SHOW_SPEED.
        assertTrue(map.getBooleanExtra("showSpeed", false));
        assertEquals("Ravi", map.getStringExtra("mousheeName"));
        assertEquals("9000000001", map.getStringExtra("mousheeMobile"));
        assertEquals(1L, map.getLongExtra("busRouteFeaturesAllowed", -1));
    }

    @Test
    public void trackBusOutsideBothWindowsListsThemAndOpensNothing() {
        HomeActivity activity = launchStored();
        // The stored student's windows lie 2 and 4 hours ahead, so neither contains now, and a
        // dialog appears instead of the map.
        activity.findViewById(R.id.card_map).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = text(dialog, android.R.id.message);
        // The message is the wrong_window_tracking string followed by one line per route, each
        // starting with the route's kind.
        assertTrue(message, message.startsWith(activity.getString(R.string.wrong_window_tracking) + "\nYour Pickup Route from "));
        assertTrue(message, message.contains("\nYour Drop Route from "));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void changeRouteMovesTheStudentToTheChosenRoute() throws Exception {
        // The route change acts on the selected student, here CPS-102.
        store.setSelectedStudent("CPS-102");
        HomeActivity activity = launchFetched();
        // The target is whichever route the student is not on now (from A it is B, from anything
        // else A), so the change is always observable.
        String target = "A".equals(store.getActiveStudent().getPickupRoute().getName()) ? "B" : "A";

        activity.findViewById(R.id.card_changebus).performClick();
        // OK on the first dialog leads to the pickup route list once the routes arrive.
        clickOk(ShadowDialog.getLatestDialog());
        // Waits until a list dialog with two entries, titled for pickup, is showing; item 0 is A
        // and item 1 is B in the order served.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 2
                && ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog(), R.id.alertTitle).equals("Choose pickup route"));
        AlertDialog routes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking an item only chooses it; OK on the list dialog is what sends the change.
        shadowOf(routes.getListView()).performItemClick(target.equals("A") ? 0 : 1);
        clickOk(routes);

        // The store's copy of the student gets the new pickup route after the server answers, and
        // a toast names that route.
        await(() -> target.equals(store.getActiveStudent().getPickupRoute().getName()));
        assertEquals("Pickup route changed to " + target, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void okOnAnEmptyRouteListChangesNothing() throws Exception {
        // Here the route list dialog comes up with no items.
        HomeActivity activity = launchStored();
        activity.findViewById(R.id.card_changebus).performClick();
        clickOk(ShadowDialog.getLatestDialog());
        await(() -> ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog(), R.id.alertTitle).equals("Choose pickup route"));
        // OK with nothing chosen must send nothing, so no toast appears.
        clickOk(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routeFetchFailureShowsItsToast() throws Exception {
        HomeActivity activity = launchFetched();
        // Utils builds a new Retrofit on each call, so later requests go to port 1 and fail;
        // restoreServer puts the address back afterwards.
        Constants.BASE_URL = "http://127.0.0.1:1/";
        // The menu item leads to the same OK dialog as the change-bus card, and that OK starts the
        // failing route fetch.
        shadowOf(activity).clickMenuItem(R.id.action_change_route);
        clickOk(ShadowDialog.getLatestDialog());
        await(() -> "Failed to get Routes!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changeRouteMenuItemIsHiddenOnlyForStudentsWithoutAccess() throws Exception {
        HomeActivity activity = launchFetched();
        // A new MenuBuilder for each check lets onCreateOptionsMenu run again against the current
        // selection.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_change_route).isVisible());

        // With the selection switched to CPS-102 the item is hidden, so visibility follows the
        // student active when the menu is created.
        store.setSelectedStudent("CPS-102");
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_change_route).isVisible());
    }

    @Test
    public void changeStudentStoresTheChoiceAndShowsItsName() throws Exception {
        HomeActivity activity = launchFetched();
        // The chooser lists the stored students in the order served, so item 1 is Arjun Rao.
        activity.findViewById(R.id.card_change_student).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Arjun Rao", dialog.getListView().getAdapter().getItem(1).toString());
        // Clicking an item stores its studentId as the selection and retitles the screen at once,
        // without any OK.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals("CPS-102", store.getSelectedStudent());
        assertEquals("Arjun Rao", activity.getTitle().toString());
    }

    @Test
    public void refreshReplacesTheStoredStudents() throws Exception {
        // With a student already stored, launch skips the fetch, so the old name shows first.
        store.saveJsonStringStudent("[{studentId:'CPS-101', name:'Old Name'}]");
        store.setSelectedStudent("CPS-101");
        HomeActivity activity = launch();
        assertEquals("Old Name", activity.getTitle().toString());

        // Refresh fetches again and replaces both the stored JSON and the title.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await(() -> "Anita Rao".contentEquals(activity.getTitle()));
        assertTrue(store.getJsonStringStudent().contains("Arjun Rao"));
    }

    @Test
    public void markHomeAsksForLocationThenFollowsGps() {
        HomeActivity activity = launchStored();
        ShadowActivity shadow = shadowOf(activity);
        // Without the location permission, mark home requests ACCESS_FINE_LOCATION and shows a
        // hint toast.
        shadow.clickMenuItem(R.id.action_mark_home);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertEquals("Allow GPS and turn on GPS ON for setting location!", ShadowToast.getTextOfLatestToast());
        // Clears the intents started so far, so the later checks see only what mark home starts.
        shadow.clearNextStartedActivities();

        // The permission results are fed in by hand: a denial gives one toast, a grant gives
        // another.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied, could not access location!", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Set Pickup/Drop location by clicking on map!", ShadowToast.getTextOfLatestToast());

        // With the permission granted and GPS on, mark home opens SetHomeActivity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.clickMenuItem(R.id.action_mark_home);
        assertEquals(SetHomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // With GPS off, mark home starts nothing and shows an alert dialog instead.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadow.clickMenuItem(R.id.action_mark_home);
        assertNull(shadow.getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void logoutClearsDataAndOpensLogin() {
        HomeActivity activity = launchStored();
        // Logout leaves the store without a user and without students, opens LoginActivity and
        // finishes the home screen.
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertNull(store.getLoggedInUser());
        assertNull(store.getJsonStringStudent());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cardsAndMenuOpenTheOtherScreensWithTheirTitles() throws Exception {
        HomeActivity activity = launchStored();
        // Each row holds the view or menu id, the screen it must open and that screen's title;
        // only About Us is reached through the menu rather than a card.
        Object[][] screens = {
                {R.id.card_notification, NotificationActivity.class, "Notifications"},
                {R.id.card_notice_board, NoticeBoardActivity.class, "NoticeBoard"},
                {R.id.card_graphs, ReportsActivity.class, "Reports"},
                {R.id.card_profile, ProfileActivity.class, "Profile"},
                {R.id.card_settings, SettingsActivity.class, "Settings"},
                {R.id.action_about_us, AboutUsActivity.class, "About Us"}};
        for (Object[] screen : screens) {
            int id = (Integer) screen[0];
            if (id == R.id.action_about_us)
                shadowOf(activity).clickMenuItem(id);
            else
                activity.findViewById(id).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
            // Builds the opened screen from the captured intent to check the title it shows.
            Activity opened = Robolectric.buildActivity((Class<? extends Activity>) screen[1], intent).setup().get();
            assertEquals(screen[2], opened.getTitle().toString());
        }
        // Reports from the menu only shows a toast, while the Reports card opens ReportsActivity.
        shadowOf(activity).clickMenuItem(R.id.action_reports);
        assertEquals("Reports...", ShadowToast.getTextOfLatestToast());
    }
}
