/*
 * Retrofit callback whose constructor and both methods have empty bodies, so a request passed with
 * it to enqueue runs while its reply, its error and any network failure are dropped.
 */
package com.torsania.khenshin.domain;

import com.torsania.khenshin.KhenshinInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * For calls whose outcome does not matter: the response and any failure are ignored.
 */
public class DiscardableApiCallBack<T> implements Callback<T> {

    public DiscardableApiCallBack(KhenshinInterface engine) {
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
    }
}
