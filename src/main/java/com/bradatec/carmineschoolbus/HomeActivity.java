/*
 * Shows a parent's home screen of cards for one chosen student. It loads the student list from the
 * local store, or from the server when none is stored, and keeps the selected student's name and
 * noticeboard count in the title and label. Card taps and menu items either open other screens or
 * run dialogs that pick a pickup or drop route and send the change to an admin service, after
 * which the list is fetched again. The student list, the two dialog indexes and the push key are
 * fields shared by these callbacks. Every network call is enqueued, so its result reaches the UI
 * only inside its response handler.
 */
package com.bradatec.carmineschoolbus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "Home";
    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult,
     * so both places must use this same value.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 5445;
    CardView card_map, card_notification, card_noticeboard, card_profile, card_changebus, card_change_student, card_graphs, card_settings;
    TextView card_noticeboard_label;
    UserLocalStore userLocalStore;
    ProgressDialog progressDialog;
    /**
     * Holds the stored push key while fcmRegistration or testNotification runs; it is reloaded
     * from the store each time rather than trusted across calls.
     */
    String fcmKey = null;
    /**
     * Stays null until a stored or fetched list has been parsed, and every reader checks for that
     * before looping.
     */
    List<Students> students;
    /**
     * Index into the route chooser; it is not reset between dialogs, so the next chooser opens on
     * the last index picked.
     */
    int routeSelected = 0;
    /**
     * 0 means pickup and 1 means drop, matching the order of the two chooser rows; it is shared by
     * the card dialog and the menu dialog.
     */
    int pickupDropItem=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The store is created before any lookup below, because every later step reads the login,
        // selection or cached JSON from it.
        userLocalStore = new UserLocalStore(this);
        userLocalStore.getLoggedInUser();
        progressDialog = new ProgressDialog(this);

        // Firebase is initialised before fcmRegistration at the end of onCreate asks it for a
        // token.
        FirebaseApp.initializeApp(this);

        card_map = findViewById(R.id.card_map);
        card_map.setOnClickListener(this);

        card_notification = findViewById(R.id.card_notification);
        card_notification.setOnClickListener(this);

        card_noticeboard = findViewById(R.id.card_notice_board);
        card_noticeboard_label = findViewById(R.id.notificationLabel);

        card_noticeboard.setOnClickListener(this);


        card_graphs = findViewById(R.id.card_graphs);
        card_graphs.setOnClickListener(this);

        card_profile = findViewById(R.id.card_profile);
        card_profile.setOnClickListener(this);

        card_changebus = findViewById(R.id.card_changebus);
        card_changebus.setOnClickListener(this);

        card_change_student = findViewById(R.id.card_change_student);
        card_change_student.setOnClickListener(this);

        card_settings = findViewById(R.id.card_settings);
        card_settings.setOnClickListener(this);

        // The cached student JSON is parsed with a TypeToken so Gson builds a List of Students
        // rather than raw maps; when nothing has been cached the parse gives null and the else
        // branch fetches instead.
        Gson g = new Gson();
        students = g.fromJson(userLocalStore.getJsonStringStudent(), new TypeToken<List<Students>>() {
        }.getType());

        // With a cached list the screen is filled at once and no request is sent; a fresh copy is
        // fetched only through refresh or after a route change.
        if (students != null) {
            setStudentName();
            Students student = getSelectedStudent();
            if (student != null)
                card_noticeboard_label.setText("NOTICEBOARD (" + student.getNbcount() + ")");
            else
                card_noticeboard_label.setText("NOTICEBOARD");

            updateSubTitle();
        } else {
            Log.d(TAG, "Getting data again for student");
            // The fetch is asynchronous, so updateSubTitle right after it still shows the previous
            // load time; the response handler calls it again with the new time.
            getStudents(userLocalStore.getLoggedInUser().mobile);
            updateSubTitle();
        }
        // Runs on every creation, but fcmRegistration returns early once a push key has been
        // saved.
        fcmRegistration();

    }

    /**
     * Puts the selected student's name in the title and its notice count in the noticeboard label,
     * and changes nothing when no id matches.
     */
    private void setStudentName() {
        String selectedStudent = userLocalStore.getSelectedStudent();
        // Ids are matched case-insensitively. Every match updates the title and label, so with
        // duplicates the last match wins. Nothing is set while no list has been loaded.
        for (int i = 0; students != null && i < students.size(); i++) {
            if (students.get(i).getStudentId().equalsIgnoreCase(selectedStudent)) {
                setTitle(students.get(i).name);
                int nbCount = 0;
                if (students.get(i) != null)
                    nbCount = students.get(i).getNbcount();
                card_noticeboard_label.setText("NoticeBoard (" + nbCount + ")");
            }
        }
    }

    /**
     * Returns the first student whose id matches the stored selection, or null when none matches
     * or no list has been loaded yet (the menu can be created before the first fetch answers).
     */
    private Students getSelectedStudent() {
        String selectedStudent = userLocalStore.getSelectedStudent();
        for (int i = 0; students != null && i < students.size(); i++) {
            if (students.get(i).getStudentId().equalsIgnoreCase(selectedStudent))
                return students.get(i);
        }
        return null;
    }

    @Override
    public void onClick(View v) {

        // Each card is tested with its own if rather than else-if; ids are distinct, so at most
        // one branch runs per tap.
        int id = v.getId();
        // Nothing opens while no student is stored (the first fetch failed or found none).
        if (id == R.id.card_map && userLocalStore.getActiveStudent() != null) {
            String pickupStartTime = userLocalStore.getActiveStudent().pickupRoute.startTime;
            String pickupEndTime = userLocalStore.getActiveStudent().pickupRoute.endTime;
            String dropStartTime = userLocalStore.getActiveStudent().dropRoute.startTime;
            String dropEndTime = userLocalStore.getActiveStudent().dropRoute.endTime;
            String moushee_name = "";
            String moushee_mobile = "";
            // Feature flags are a bit mask; a flag is on only when every bit of its mask is set,
            // for example 0110 tested with mask 0010 gives 0010, equal to the mask, so speed is
            // shown.
            long featuresAllowed = userLocalStore.getActiveStudent().featuresAllowed;
            String vehicleName = "", routeDetail = "", imei = "";
            long busRouteAllowed;
            boolean isShowSpeed = false;
            if ((featuresAllowed & Constants.BIT_SHOW_SPEED) == Constants.BIT_SHOW_SPEED)
                isShowSpeed = true;

            // The pickup window is tried first, so if the two windows overlap the pickup route is
            // the one tracked.
            boolean isInTimeRange = Utils.inTimeRange(pickupStartTime, pickupEndTime, Utils.getCurrentTime());
            // Only the route whose window contains the current time is passed on; its imei,
            // vehicle, assistant details and its own feature mask go to the map screen.
            if (isInTimeRange) {
                imei = userLocalStore.getActiveStudent().pickupRoute.imei;
                vehicleName = userLocalStore.getActiveStudent().pickupRoute.vehicleName;
                routeDetail = "Route " + userLocalStore.getActiveStudent().pickupRoute.name + "(" + userLocalStore.getActiveStudent().pickupRoute.startTime + " to " + userLocalStore.getActiveStudent().pickupRoute.endTime + ")";
                moushee_name = userLocalStore.getActiveStudent().pickupRoute.moushee_name;
                moushee_mobile = userLocalStore.getActiveStudent().pickupRoute.moushee_mobile;
                busRouteAllowed = userLocalStore.getActiveStudent().pickupRoute.featuresAllowed;
            } else {
                boolean isInDropTime = Utils.inTimeRange(dropStartTime, dropEndTime, Utils.getCurrentTime());
                if (isInDropTime) {
                    imei = userLocalStore.getActiveStudent().dropRoute.imei;
                    vehicleName = userLocalStore.getActiveStudent().dropRoute.vehicleName;
                    routeDetail = "Route " + userLocalStore.getActiveStudent().dropRoute.name + "(" + userLocalStore.getActiveStudent().dropRoute.startTime + " to " + userLocalStore.getActiveStudent().dropRoute.endTime + ")";
                    moushee_name = userLocalStore.getActiveStudent().dropRoute.moushee_name;
                    moushee_mobile = userLocalStore.getActiveStudent().dropRoute.moushee_mobile;
                    busRouteAllowed = userLocalStore.getActiveStudent().dropRoute.featuresAllowed;
                } else {
                    // Outside both windows the user sees both windows and no map opens, which is
                    // why busRouteAllowed needs no default value.
                    String availableRoutes = "\nYour Pickup Route from " + pickupStartTime + " to " + pickupEndTime + "\nYour Drop Route from " + dropStartTime + " to " + dropEndTime;
                    Utils.showDailogMessage(getResources().getString(R.string.wrong_window_tracking) + availableRoutes, HomeActivity.this);
                    return;
                }
            }

            Intent mapIntent = new Intent(this, MapsActivity.class);
            // These extra keys must match the names MapsActivity reads; renaming one here without
            // changing it there loses that value silently.
            mapIntent.putExtra("imei", imei);
            mapIntent.putExtra("vehicleName", vehicleName);
            mapIntent.putExtra("routeDetails", routeDetail);
            mapIntent.putExtra("showSpeed", isShowSpeed);
            mapIntent.putExtra("mousheeName", moushee_name);
            mapIntent.putExtra("mousheeMobile", moushee_mobile);
            mapIntent.putExtra("busRouteFeaturesAllowed", busRouteAllowed);
            startActivity(mapIntent);
        }

        if (id == R.id.card_notification)
            startActivity(new Intent(this, NotificationActivity.class));

        if (id == R.id.card_notice_board)
            startActivity(new Intent(this, NoticeBoardActivity.class));

        if (id == R.id.card_graphs)
            startActivity(new Intent(this, ReportsActivity.class));

        if (id == R.id.card_changebus) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose Pickup/Drop");
            // The chooser opens on the last picked type, and tapping a row only records it; the
            // request is sent from OK.
            builder.setSingleChoiceItems(new String[]{"Change Pickup Bus Route", "Change Drop Bus Route"}, pickupDropItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    pickupDropItem = i;
                }
            });

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // OK with no new tap still uses the stored index, so the first dialog defaults
                    // to pickup.
                    if (pickupDropItem == 0) {
                        getBusRoutesApi("pickup");
                    } else if (pickupDropItem == 1) {
                        getBusRoutesApi("drop");
                    } else
                        Toast.makeText(HomeActivity.this, "Invalid Type", Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton("Cancel", null);
            AlertDialog ad = builder.create();
            ad.show();

        }

        if (id == R.id.card_profile)
            startActivity(new Intent(this, ProfileActivity.class));

        if (id == R.id.card_change_student) {
            // With no list loaded the tap does nothing, since changeStudent sizes its array from
            // the list.
            if (students != null) {
                changeStudent();
            }
        }
        if (id == R.id.card_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    /**
     * Lists the students by name in list order, so the tapped index is also the index of the
     * matching student.
     */
    private void changeStudent() {
        String[] values = new String[students.size()];
        for (int i = 0; i < students.size(); i++) {
            values[i] = students.get(i).name;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Student ");
        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Selected : " + Arrays.asList(values).get(which) + ", student_id=" + students.get(which).getStudentId());
                // Only the stored selection and the title change here; the noticeboard label keeps
                // its old count until setStudentName runs again on a later load.
                userLocalStore.setSelectedStudent(students.get(which).getStudentId());
                setTitle(students.get(which).name);
            }
        });
        AlertDialog ad = builder.create();
        ad.show();

    }

    /**
     * The change-route item is hidden when the selected student has the matching feature flag;
     * with no student loaded yet the item stays visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        Students student = getSelectedStudent();
        if (student != null) {
            if (Utils.isFeatureEnabled(student.featuresAllowed, Constants.DONT_SHOW_PICKUP_DROP_ROUTE_CHANGE_ACCESS)) {
                MenuItem menuItem = menu.findItem(R.id.action_change_route);
                menuItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            Toast.makeText(HomeActivity.this, "Refreshing...", Toast.LENGTH_SHORT).show();
            // The fetch is enqueued, so setStudentName on the next line still uses the old list;
            // the response handler refreshes the name again with the new data.
            getStudents(userLocalStore.getLoggedInUser().mobile);
            setStudentName();
            return true;
        }
        if (id == R.id.action_mark_home) {
            // isLocationPermissionGranted also starts the permission request when it returns
            // false, so the user must tap this item again after answering.
            if (!isLocationPermissionGranted()) {
                Toast.makeText(this, "Allow GPS and turn on GPS ON for setting location!", Toast.LENGTH_LONG).show();
            } else {
                // With permission granted, the set-home screen opens only if the GPS provider is
                // on; otherwise the user is offered the location settings.
                if (isGPSEnabled(this))
                    startActivity(new Intent(this, SetHomeActivity.class));
                else
                    buildAlertMessageNoGps();
            }
            return true;
        }
        if (id == R.id.action_about_us) {
            startActivity(new Intent(this, AboutUsActivity.class));
            return true;
        }

        if (id == R.id.action_change_route) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose Pickup/Drop");
            builder.setSingleChoiceItems(new String[]{"Change Pickup Bus Route", "Change Drop Bus Route"}, pickupDropItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    pickupDropItem = i;
                }
            });

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (pickupDropItem == 0) {
                        getBusRoutesApi("pickup");
                    } else if (pickupDropItem == 1) {
                        getBusRoutesApi("drop");
                    } else
                        Toast.makeText(HomeActivity.this, "Invalid Type", Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton("Cancel", null);
            AlertDialog ad = builder.create();
            ad.show();
            return true;
        }

        if (id == R.id.action_logout) {
            Toast.makeText(HomeActivity.this, "Logout", Toast.LENGTH_SHORT).show();
            // Local data is cleared before the login screen starts, so the next onCreate finds no
            // cached students and no saved push key.
            userLocalStore.clearData();
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return true;
        }

        if (id == R.id.action_reports) {
            // This item only shows a toast and opens no screen.
            Toast.makeText(HomeActivity.this, "Reports...", Toast.LENGTH_SHORT).show();
            return true;
        }
        if (id == R.id.action_test_notification) {
            testNotification();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the students for a mobile number, caches them as JSON, makes sure a selection
     * exists, and refreshes title, label and subtitle.
     */
    private void getStudents(String mobileNo) {
        // Without a network no dialog is shown and nothing changes, so the screen keeps its
        // current data.
        if (!Utils.isNetworkAvailable(HomeActivity.this)) {
            Toast.makeText(HomeActivity.this, "No Internet connection!", Toast.LENGTH_SHORT).show();
            return;
        }
        Call<List<Students>> call = Utils.getInterfaceService().getStudents(mobileNo);

        progressDialog.setTitle(getResources().getString(R.string.loading_label));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be cancelled by the user; both callbacks dismiss it, so every
        // finished request clears it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        call.enqueue(new Callback<List<Students>>() {
            @Override
            public void onResponse(@NonNull Call<List<Students>> call, @NonNull Response<List<Students>> response) {
                // The spinner is dismissed before the success check, so an error reply also clears
                // it.
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    List<Students> list = response.body();
                    Gson gson = new Gson();
                    // The body is written to the store and read back, so the in-memory list is
                    // exactly what a later onCreate will parse from the cache.
                    String json = gson.toJson(list);
                    userLocalStore.saveJsonStringStudent(json);

                    students = gson.fromJson(userLocalStore.getJsonStringStudent(), new TypeToken<List<Students>>() {
                    }.getType());

                    // The first student becomes the default only when no selection is stored yet,
                    // so an earlier choice is kept across refreshes. It is set before the title
                    // and label are taken from the selection.
                    if (list != null && list.size() > 0) {
                        if (userLocalStore.getSelectedStudent().isEmpty()) {
                            userLocalStore.setSelectedStudent(list.get(0).getStudentId());
                        }
                    }

                    if (students != null) {
                        setStudentName();
                        Students student = getSelectedStudent();
                        if (student != null)
                            card_noticeboard_label.setText("NoticeBoard (" + student.getNbcount() + ")");
                        else
                            card_noticeboard_label.setText("NoticeBoard");
                    }

                    // Stores the load time in seconds, for example 1700000000500 ms becomes
                    // 1700000000, which updateSubTitle then formats.
                    userLocalStore.setLastApiHitTime(System.currentTimeMillis() / 1000);
                    updateSubTitle();

                } else {
                    Toast.makeText(HomeActivity.this, "Respone null ", Toast.LENGTH_LONG).show();

                }

            }

            @Override
            public void onFailure(Call<List<Students>> call, Throwable t) {
                // Cancelling marks the failed call as cancelled; the dialog is dismissed here too
                // so a network error never leaves it open.
                call.cancel();
                Toast.makeText(HomeActivity.this, "Failed onfailure", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Builds the subtitle from the stored last-load time, so it reflects the last successful
     * fetch, not the time of this call.
     */
    private void updateSubTitle() {
        getSupportActionBar().setSubtitle("Updated " + Utils.lastCheckInTime(userLocalStore.getLastApiHitTime(), 0));
    }

    /**
     * Registers this device's push token with the server once; after a successful reply the key is
     * saved and later calls return at once.
     */
    private void fcmRegistration() {

        if (userLocalStore == null || userLocalStore.getLoggedInUser() == null)
            return;
        fcmKey = userLocalStore.getFcmKey();
        if (fcmKey == null) {
            // The device id and name are stored only when no id is stored yet, so they are written
            // once and kept across registrations.
            if (userLocalStore.getDeviceImei().isEmpty()) {
                String android_id = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                userLocalStore.setDeviceImei(android_id);
                userLocalStore.setDeviceDetails(getDeviceName());
            }

            // This local variable hides the field, which stays null in this branch; the callback
            // saves the local token.
            String fcmKey = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "New Token [" + fcmKey + "]");

            // No token yet, or no network, skips the request without saving anything, so the next
            // onCreate tries again.
            if (fcmKey == null || fcmKey.isEmpty())
                return;
            if (!Utils.isNetworkAvailable(HomeActivity.this))
                return;

            Call<ApiResponse> call = Utils.getInterfaceService().fcmRegister(userLocalStore.getLoggedInUser().mobile, fcmKey, getDeviceName());

            call.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    if (response.isSuccessful()) {
                        ApiResponse resp = response.body();
                        // The key is saved only on an HTTP success whose body reports no error;
                        // any other reply leaves it unsaved so registration is retried.
                        if (resp != null && !resp.error) {
                            userLocalStore.setFcmKey(fcmKey);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    call.cancel();
                    Log.d(TAG, "FCM onFailure: " + t.getMessage());
                }
            });

        }

    }

    /**
     * Builds a device label; if the model already starts with the manufacturer (case-sensitive)
     * only the model is used, for example maker "maker" and model "maker One" give "Maker One",
     * while model "Z9", brand "b" and release "R" give "Maker Z9 b R".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String release = Build.VERSION.RELEASE;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model + " " + brand + " " + release;
        }
    }

    /**
     * Upper-cases only the first character, for example "abc" becomes "Abc"; an already upper-case
     * first letter returns the same string, and null or empty gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns whether fine location is granted, and when it is not, starts the system request as a
     * side effect and returns false before the user answers.
     */
    public boolean isLocationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "ACCESS_FINE_LOCATION Permission is granted2");
                return true;
            } else {

                Log.v(TAG, "ACCESS_FINE_LOCATION Permission is revoked2");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "ACCESS_FINE_LOCATION sdk<23 Permission is granted2");
            return true;
        }
    }

    /**
     * Asks whether to open the location settings; the dialog cannot be dismissed by tapping
     * outside, and Yes leaves the user to come back and choose the menu item again.
     */
    private void buildAlertMessageNoGps() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it to set your gps location as Pickup/Drop?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reports whether the GPS provider is on; a missing location service counts as off.
     */
    public boolean isGPSEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make sure it's our location permission request
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Permission denied, could not access location!", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Set Pickup/Drop location by clicking on map!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    public void getBusRoutesApi(String type) {

        // type is "pickup" or "drop", taken from the chooser. The request is keyed by the
        // logged-in mobile and the active student's gps_user_email; with no student stored, no call.
        if (userLocalStore.getActiveStudent() == null)
            return;
        // The type string is sent as given, so it must be one of the values the admin service
        // accepts.
        Call<List<BusRoute>> call = Utils.getAdminInterfaceService().getBusRoutes(userLocalStore.getLoggedInUser().mobile, userLocalStore.getActiveStudent().gps_user_email, type);
        // call.request() gives the built request without sending it, so the URL can be logged
        // before the call is enqueued.
        Log.d(TAG, "routes URL: " + call.request().url());
        call.enqueue(new Callback<List<BusRoute>>() {
            @Override
            public void onResponse(@NonNull Call<List<BusRoute>> call, @NonNull Response<List<BusRoute>> response) {
                if (response.body() != null) {
                    Log.d(TAG, "Response : " + response.body().toString() + ", status code = " + response.code());
                }

                // Only a successful reply opens the chooser; an error code shows nothing to the
                // user, unlike onFailure, which shows a toast.
                if (response.isSuccessful()) {
                    List<BusRoute> busRouteList = response.body();
                    showBusRoutes(busRouteList, type);

                }
            }

            @Override
            public void onFailure(Call<List<BusRoute>> call, Throwable t) {
                call.cancel();
                Log.d(TAG, "Failed URL : " + call.request().url());
                Log.d(TAG, "Failed URL message : " + t.getMessage());
                Toast.makeText(HomeActivity.this, "Failed to get Routes!", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Shows the routes as single-choice rows and, on OK, sends the chosen route for the given type
     * to the server.
     */
    private void showBusRoutes(final List<BusRoute> busRouteList, final String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose " + type + " route");
        String[] values = new String[busRouteList.size()];
        for (int i = 0; i < busRouteList.size(); i++) {
            // Each row reads as name(vehicle) - start to end, for example "R1(Bus 3) - 07:00 to
            // 08:00".
            values[i] = busRouteList.get(i).getName() + "(" + busRouteList.get(i).getVehicleName() + ") - " + busRouteList.get(i).getStartTime() + " to " + busRouteList.get(i).getEndTime();
        }

        // routeSelected is a field shared by every route dialog. It starts at the last chosen
        // index, and OK uses it even if no row was tapped; an index past this list chooses nothing.
        builder.setSingleChoiceItems(values, routeSelected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        routeSelected = item;
                    }
                });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (routeSelected >= busRouteList.size())
                            return;
                        // The route is chosen by index into the same list the rows were built
                        // from, so the row order and the list order must stay the same.
                        Toast.makeText(HomeActivity.this, "Selected " + busRouteList.get(routeSelected).getName(), Toast.LENGTH_SHORT).show();
                        Students student = userLocalStore.getActiveStudent();
                        if (type.equalsIgnoreCase("pickup")) {
                            Log.d(TAG, "Existing pickup route type=" + student.getPickupRoute().getName() + ", name=" + student.getPickupRoute().getName() + "/" + student.getPickupRoute().getVehicleName());
                            // editStudentRouteApi is enqueued, so the log after it still reads the
                            // stored student before the server has answered.
                            editStudentRouteApi(busRouteList.get(routeSelected), type);
                            Log.d(TAG, "Changed route to " + student.getPickupRoute().getName() + "/" + student.getPickupRoute().getVehicleName());
                        } else if (type.equalsIgnoreCase("drop")) {
                            Log.d(TAG, "Existing drop route type=" + student.getDropRoute().getName() + ", name=" + student.getDropRoute().getName() + "/" + student.getDropRoute().getVehicleName());
                            editStudentRouteApi(busRouteList.get(routeSelected), type);
                            Log.d(TAG, "Changed route to " + student.getDropRoute().getName() + "/" + student.getDropRoute().getVehicleName());
                        }

                    }
                });
        builder.setNegativeButton("Cancel", null);
        AlertDialog ad = builder.create();
        ad.show();

    }

    /**
     * Sends the new route for the active student, keyed by its gps_user_email and the school and
     * student object ids; on success the student list is fetched again so the stored routes pick
     * up the change.
     */
    private void editStudentRouteApi(BusRoute busRoute, String type) {
        Call<ApiResponse> call = Utils.getAdminInterfaceService().editStudentRoute(userLocalStore.getActiveStudent().gps_user_email, userLocalStore.getActiveStudent().school.get_id().get$oid(), userLocalStore.getActiveStudent().get_id().get$oid(), type, busRoute.get_id().get$oid(), busRoute.get_id().get$oid());
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    ApiResponse res = response.body();
                    // A body that reports an error shows the server's message for longer and
                    // fetches nothing, so the stored routes stay as they were.
                    if (res != null && !res.error) {
                        Toast.makeText(HomeActivity.this, res.message, Toast.LENGTH_SHORT).show();
                        getStudents(userLocalStore.getLoggedInUser().mobile);
                    } else if (res != null)
                        Toast.makeText(HomeActivity.this, res.message, Toast.LENGTH_LONG).show();
                } else {
                    // A non-2xx reply shows the HTTP status message instead of a body message.
                    Toast.makeText(HomeActivity.this, response.message(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                call.cancel();
                Log.d(TAG, "Failed URL : " + call.request().url());
                Log.d(TAG, "Failed URL message : " + t.getMessage());
                Toast.makeText(HomeActivity.this, "Failed to change Route!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks the server to send a test push to this device; it needs a push key saved by
     * fcmRegistration, and until then only a toast explains why nothing is sent.
     */
    private void testNotification() {
        if (userLocalStore == null || userLocalStore.getLoggedInUser() == null)
            return;
        fcmKey = userLocalStore.getFcmKey();
        if (fcmKey != null) {
            String deviceType = getDeviceName();
            Call<ApiResponse> call = Utils.getInterfaceService().testNotification(userLocalStore.getLoggedInUser().mobile, fcmKey, deviceType);
            call.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    if (response.isSuccessful()) {
                        ApiResponse apiResponse = response.body();
                        // Only a successful reply with a body shows the server's message; an error
                        // code gives no feedback to the user.
                        if (apiResponse != null)
                            Toast.makeText(HomeActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    call.cancel();
                    Toast.makeText(HomeActivity.this, "Unable to send request! Try again", Toast.LENGTH_LONG).show();
                }
            });

        } else {
            Toast.makeText(this, "Notification service is not yet registered! Try after some time!", Toast.LENGTH_LONG).show();
        }
    }
}
