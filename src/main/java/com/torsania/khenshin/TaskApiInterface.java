/*
 * Retrofit declaration of the form-encoded POST endpoints used to report a task's progress and
 * outcome and to fetch or update a payment. Each notify call puts the payment's external id into
 * the URL path and the rest into form fields. Retrofit builds the implementation, and each method
 * returns a Call that does nothing until the caller executes or enqueues it.
 */
package com.torsania.khenshin;

import com.torsania.khenshin.domain.ApiReponse;
import com.torsania.khenshin.domain.Payment;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TaskApiInterface {

    /**
     * Only the completion report also sends the certificate fingerprint and a hash beside the
     * payment JSON.
     */
    @FormUrlEncoded
    @POST("notifyOperationComplete/{id}")
    Call<ApiReponse> notifyOperationComplete(@Path("id") String paymentExternalId, @Field("data") String paymentJson, @Field("certificateFingerprint") String certificateFingerprint, @Field("hash") String hash);

    @FormUrlEncoded
    @POST("notifyOperationFailure/{id}")
    Call<ApiReponse> notifyOperationFailure(@Path("id") String paymentExternalId, @Field("data") String data);

    @FormUrlEncoded
    @POST("notifyOperationCancel/{id}")
    Call<ApiReponse> notifyOperationCancel(@Path("id") String paymentExternalId, @Field("data") String data);

    @FormUrlEncoded
    @POST("notifyPreAuthorization/{id}")
    Call<ApiReponse> notifyPreAuthorization(@Path("id") String paymentExternalId, @Field("data") String data);

    @FormUrlEncoded
    @POST("notifyOperationDelayed/{id}")
    Call<ApiReponse> notifyOperationDelayed(@Path("id") String paymentExternalId, @Field("data") String data);

    @FormUrlEncoded
    @POST("notifyAutomatonError/{id}")
    Call<ApiReponse> notifyAutomatonError(@Path("id") String paymentExternalId, @Field("error") String error);

    @FormUrlEncoded
    @POST("notifyOperationEvent/{id}")
    Call<ApiReponse> notifyOperationEvent(@Path("id") String paymentExternalId, @Field("automaton") String automatonName, @Field("state") String state);

    /**
     * Carries the most fields, adding the action, worker version and task external id to the
     * exception text.
     */
    @FormUrlEncoded
    @POST("notifyKikaijuException/{id}")
    Call<ApiReponse> notifyKikaijuException(@Path("id") String paymentExternalId, @Field("exception") String exception, @Field("action") String action,
                                            @Field("workerVersion") String workerVersion, @Field("taskExternalId") String taskExternalId, @Field("data") String data);

    @FormUrlEncoded
    @POST("notifyOperationKikaijuEvent/{id}")
    Call<ApiReponse> notifyOperationKikaijuEvent(@Path("id") String paymentExternalId, @Field("message") String message, @Field("data") String data);



    // PAYMENT
    @FormUrlEncoded
    @POST("updatePayment")
    Call<Payment> updatePayment(@Field("paymentId") String paymentId, @Field("bank.id") String bankIdForm, @Field("email") String email);

    /**
     * Both payment calls send the payment id as a form field, not in the path as the notify calls
     * do.
     */
    @FormUrlEncoded
    @POST("payment")
    Call<Payment> payment(@Field("paymentId") String paymentId);



}
