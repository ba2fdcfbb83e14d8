/*
 * Retrofit endpoints that POST a raw request body to separate upload paths for successful and
 * failed dumps, with an empty response.
 */
package com.torsania.khenshin.automaton;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit Interface to send XML DUMP data
 */
public interface DumpApiInterface {
    @POST("appDump/uploadOk")
    Call<Void> uploadOkXmlDump(@Body RequestBody body);

    @POST("appDump/uploadError")
    Call<Void> uploadErrorXmlDump(@Body RequestBody body);
}
