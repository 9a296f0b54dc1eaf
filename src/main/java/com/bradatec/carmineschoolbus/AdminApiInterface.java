/*
 * Retrofit declarations of two admin calls: a GET listing a school's bus routes of one type, and a
 * form-encoded POST moving a student onto another route. Utils.getAdminInterfaceService builds a
 * fresh implementation against Constants.BASE_URL on each call.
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
 * The school's bus routes, as the school-bus server's admin part serves them.
 */
public interface AdminApiInterface {
    /**
     * Each argument becomes a query parameter, and Gson decodes the reply as a JSON array of
     * BusRoute.
     */
    @GET("routes")
    Call<List<BusRoute>> getBusRoutes(@Query("mobile") String mobile, @Query("gps_user_email") String gpsUserEmail, @Query("type") String type);

    /**
     * These fields go in a form body, and the reply decodes into ApiResponse.
     */
    @FormUrlEncoded
    @POST("students/route")
    Call<ApiResponse> editStudentRoute(@Field("gps_user_email") String gpsUserEmail, @Field("school_id") String schoolId,
                                       @Field("student_id") String studentId, @Field("type") String type,
                                       @Field("route_id") String routeId, @Field("bus_route_id") String busRouteId);
}
