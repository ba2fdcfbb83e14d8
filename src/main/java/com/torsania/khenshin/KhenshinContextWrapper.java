/*
 * Base Context that forwards to the given context and keeps the Khenshin instance for subclasses.
 */
package com.torsania.khenshin;

import android.content.Context;
import android.content.ContextWrapper;

public abstract class KhenshinContextWrapper extends ContextWrapper {

    protected Khenshin khenshin;

    public KhenshinContextWrapper(Khenshin k, Context c) {
        super(c);
        this.khenshin = k;
    }
}
