/*
 * Retrofit callback that hides the progress dialog on every outcome and routes each reply by
 * success. An HTTP error becomes an onFailure call with a message such as "Error 404: Not Found".
 * A 2xx reply reaches onSuccessReponse only when its body is an ApiReponse whose success flag is
 * set. Otherwise the API error, or "Invalid response object" for a null or foreign body, is shown
 * as a toast and onFailureResponse runs. Network failures show their message. Subclasses supply
 * onSuccessReponse and may override onFailureResponse, which does nothing by default, and
 * showErrorAsToast.
 */
package com.torsania.khenshin.domain;

import com.torsania.khenshin.KhenshinInterface;
import com.torsania.khenshin.LogWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallBack<T> implements Callback<T> {

    private String TAG = ApiCallBack.class.getSimpleName();
    private KhenshinInterface engine;
    public abstract void onSuccessReponse(Call<T> call, Response<T> response);
    public void onFailureResponse(Call<T> call, Response<T> response){

    }

    public ApiCallBack(KhenshinInterface engine) {
        this.engine = engine;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        engine.hideProgressDialog();
        LogWrapper.d(TAG, call.request().toString() + " " + "Response{" + "code=" + response.code() +
                " , message=" + response.message() + "}");

        if (!response.isSuccessful()) {
            onFailure(call, new Throwable("Error " + response.code() + ": " + response.message()));
            return;
        }

        Object body = response.body();
        if (body instanceof ApiReponse) {
            ApiReponse apiResponse = (ApiReponse) body;
            if (apiResponse.getSuccess()) {
                onSuccessReponse(call,response);
                return;
            } else {
                showErrorAsToast(apiResponse.getError());
            }
        } else {
            showErrorAsToast("Invalid response object");
        }
        onFailureResponse(call,response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        engine.hideProgressDialog();
        showErrorAsToast(t.getLocalizedMessage());
    }

    public void showErrorAsToast(String errorMessage){
        if (errorMessage != null && !errorMessage.isEmpty()) {
            engine.toast(errorMessage);
        }
    }
}
