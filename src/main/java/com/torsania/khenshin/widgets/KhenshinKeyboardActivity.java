/*
 * Lets a cell get the host activity's shared custom keyboard so it can register its fields.
 */
package com.torsania.khenshin.widgets;

public interface KhenshinKeyboardActivity {
    public KhenshinKeyboard getKhenshinKeyboard();
}
