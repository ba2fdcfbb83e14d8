/*
 * Runs the same callback flow as ApiCallBack with every error toast turned off; the progress
 * dialog is still hidden and onFailureResponse still runs.
 */
package com.torsania.khenshin.domain;

import com.torsania.khenshin.KhenshinInterface;

public abstract class SilentFailureApiCallBack<T> extends ApiCallBack<T> {
    public SilentFailureApiCallBack(KhenshinInterface engine) {
        super(engine);
    }

    @Override
    public void showErrorAsToast(String errorMessage) {
        // do nothing
    }
}
