/*
 * Declares the Retrofit endpoints for registering a device and for reading its status and
 * heartbeat by UUID. Each method returns an unexecuted Call that the caller runs with execute or
 * enqueue.
 */
package com.miroza.iptv.services;

import com.miroza.iptv.services.models.HeartbeatResponse;
import com.miroza.iptv.services.models.RegisterRequest;
import com.miroza.iptv.services.models.RegisterResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {

    @Headers({"Content-Type: application/json"})
    @POST("/api/device/register")
    Call<RegisterResponse> registerDevice(@Body RegisterRequest body);

    /**
     * The status lookup reuses RegisterResponse as its parsed body.
     */
    @GET("/api/device/status/{device_uuid}")
    @Headers({"Accept: application/json"})
    Call<RegisterResponse> getDeviceStatus(@Path("device_uuid") String deviceUuid);

    @GET("/api/device/heartbeat/{device_uuid}")
    @Headers({"Accept: application/json"})
    Call<HeartbeatResponse> getDeviceHeartbeat(@Path("device_uuid") String deviceUuid);

}
