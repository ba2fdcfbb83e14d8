/*
 * Sets out what the rest of the library asks of the running Khenshin instance: toasts and progress
 * dialogs, delayed runnables, removal of stored credentials, the current activity and task, modal
 * web views and the analytics tracker. Because it extends Application.ActivityLifecycleCallbacks,
 * an implementation can be registered with the Application and follow each activity from creation
 * to destruction.
 */
package com.torsania.khenshin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.torsania.khenshin.domain.Payment;
import com.google.android.gms.analytics.Tracker;

public interface KhenshinInterface extends Application.ActivityLifecycleCallbacks {

    public void toast(String text);

    public void hideProgressDialog();

    public void pleaseWait();

    public void upperToast(String string);

    public void upperToast(int resource);

    public void showProgressMessage(String text);

    public void showProgressDialog(String text);

    public void postDelayed(Runnable runnable, long delayMills);

    public void removeCallbacks(Runnable runnable);

    public void removeAllStoredCredentials();

    public boolean redirectToBrowser(Payment payment);

    public void onActivityCreated(Activity activity, Bundle savedInstanceState);

    public void onActivityStarted(Activity activity);

    public void onActivityResumed(Activity activity);

    public void onActivityPaused(Activity activity);

    public void onActivityStopped(Activity activity);

    public void onActivitySaveInstanceState(Activity activity, Bundle outState);

    public void onActivityDestroyed(Activity activity);

    public Activity getCurrentActivity();

    public boolean isRunningAutomaton();

    public void setGoogleAnalyticsTracker(Tracker tracker);

    public Task getCurrentTask();

    public void openModalWebview(String url);

    public Intent getStartTaskIntent();
}
