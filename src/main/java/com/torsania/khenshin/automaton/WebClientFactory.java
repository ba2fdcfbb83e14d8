/*
 * Chooses the WebClient subclass by platform level: WebClientKitkat from KitKat on,
 * WebClientJellyBean on older devices.
 */
package com.torsania.khenshin.automaton;

import android.app.Activity;
import android.os.Build;

import com.torsania.khenshin.Khenshin;

public class WebClientFactory {
    public static WebClient getInstance(Khenshin khenshin, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new WebClientKitkat(khenshin, activity);
        }
        return new WebClientJellyBean(khenshin, activity);
    }
}
