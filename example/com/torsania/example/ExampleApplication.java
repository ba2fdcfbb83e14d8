/*
 * Gives the host app a single Khenshin, built on the first getKhenshin call from the
 * khenshin.baseUrl system property. The getter is synchronized, so two threads asking at once
 * still get the same instance.
 */
package com.torsania.example;

import android.app.Application;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinApplication;

/**
 * The host app's part: one Khenshin, pointed at the server named by the khenshin.baseUrl setting.
 */
public class ExampleApplication extends Application implements KhenshinApplication {

    private Khenshin khenshin;

    @Override
    public synchronized Khenshin getKhenshin() {
        // The property is read only on this first call, so it must be set before anything asks for
        // the Khenshin; later changes to it have no effect.
        if (khenshin == null) {
            khenshin = new Khenshin(this, System.getProperty("khenshin.baseUrl"));
        }
        return khenshin;
    }
}
