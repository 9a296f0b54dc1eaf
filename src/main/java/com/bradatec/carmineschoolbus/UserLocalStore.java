package com.bradatec.carmineschoolbus;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * What the app keeps on the phone: the logged-in user, the students last fetched and the
 * selection among them, the last fetch time and the notification registration.
 */
public class UserLocalStore {
    private static final String SP_NAME = "userDetails";
    private final SharedPreferences userLocalDatabase;

    public UserLocalStore(Context context) {
        userLocalDatabase = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void storeUserData(User user) {
        userLocalDatabase.edit().putString("mobile", user.mobile).apply();
    }

    /**
     * Returns null when nobody is logged in.
     */
    public User getLoggedInUser() {
        String mobile = userLocalDatabase.getString("mobile", null);
        return mobile == null ? null : new User(mobile);
    }

    public String getJsonStringStudent() {
        return userLocalDatabase.getString("students", null);
    }

    public void saveJsonStringStudent(String json) {
        userLocalDatabase.edit().putString("students", json).apply();
    }

    public String getSelectedStudent() {
        return userLocalDatabase.getString("selectedStudent", "");
    }

    public void setSelectedStudent(String studentId) {
        userLocalDatabase.edit().putString("selectedStudent", studentId).apply();
    }

    /**
     * The first stored student whose id matches the selection, ignoring case; null when none does.
     */
    public Students getActiveStudent() {
        List<Students> students = new Gson().fromJson(getJsonStringStudent(), new TypeToken<List<Students>>() {
        }.getType());
        String selected = getSelectedStudent();
        if (students != null) {
            for (Students student : students) {
                if (student.getStudentId().equalsIgnoreCase(selected))
                    return student;
            }
        }
        return null;
    }

    public void clearData() {
        userLocalDatabase.edit().clear().apply();
    }

    /**
     * Seconds since the epoch of the last successful students fetch, 0 before the first.
     */
    public long getLastApiHitTime() {
        return userLocalDatabase.getLong("lastApiHitTime", 0);
    }

    public void setLastApiHitTime(long seconds) {
        userLocalDatabase.edit().putLong("lastApiHitTime", seconds).apply();
    }

    /**
     * Returns null until the server has accepted the registration.
     */
    public String getFcmKey() {
        return userLocalDatabase.getString("fcmKey", null);
    }

    public void setFcmKey(String fcmKey) {
        userLocalDatabase.edit().putString("fcmKey", fcmKey).apply();
    }

    public String getDeviceImei() {
        return userLocalDatabase.getString("deviceImei", "");
    }

    public void setDeviceImei(String deviceImei) {
        userLocalDatabase.edit().putString("deviceImei", deviceImei).apply();
    }

    public void setDeviceDetails(String deviceDetails) {
        userLocalDatabase.edit().putString("deviceDetails", deviceDetails).apply();
    }
}
