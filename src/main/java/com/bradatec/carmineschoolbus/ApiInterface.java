/*
 * Retrofit declarations of the parent's calls, keyed by mobile number; Utils.getInterfaceService
 * creates the implementation against Constants.BASE_URL.
 */
package com.bradatec.carmineschoolbus;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The parent's calls to the school-bus server.
 */
public interface ApiInterface {
    /**
     * Gson decodes the reply as a JSON array of Students.
     */
    @GET("students")
    Call<List<Students>> getStudents(@Query("mobile") String mobile);

    /**
     * fcmRegister and testNotification send the same three form fields and differ only in path.
     */
    @FormUrlEncoded
    @POST("fcm/register")
    Call<ApiResponse> fcmRegister(@Field("mobile") String mobile, @Field("fcm_key") String fcmKey, @Field("device") String device);

    @FormUrlEncoded
    @POST("fcm/test")
    Call<ApiResponse> testNotification(@Field("mobile") String mobile, @Field("fcm_key") String fcmKey, @Field("device") String device);
}
