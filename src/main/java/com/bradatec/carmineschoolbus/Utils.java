package com.bradatec.carmineschoolbus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {

    /**
     * Whether now lies in the window from start to end, both included. Times are "H:mm".
     */
    public static boolean inTimeRange(String start, String end, String now) {
        int t = minutes(now);
        return minutes(start) <= t && t <= minutes(end);
    }

    private static int minutes(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("H:mm", Locale.US).format(new Date());
    }

    public static void showDailogMessage(String message, Context context) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * True when every bit of feature is set in features.
     */
    public static boolean isFeatureEnabled(long features, long feature) {
        return (features & feature) == feature;
    }

    /**
     * How long ago the moment (seconds since the epoch) was, such as "5 minutes ago", in steps
     * of at least minResolution milliseconds.
     */
    public static String lastCheckInTime(long seconds, long minResolution) {
        return DateUtils.getRelativeTimeSpanString(seconds * 1000, System.currentTimeMillis(), minResolution).toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static Retrofit retrofit() {
        return new Retrofit.Builder().baseUrl(Constants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create()).build();
    }

    public static ApiInterface getInterfaceService() {
        return retrofit().create(ApiInterface.class);
    }

    public static AdminApiInterface getAdminInterfaceService() {
        return retrofit().create(AdminApiInterface.class);
    }
}
