/*
 * Wraps the ShortcutInfo.Builder constructor in a static call taking a context and shortcut id.
 */
package com.jalbelio.app;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilderFactory {
    public static ShortcutInfo.Builder newShortcutBuilder(
        Context context,
        String shortcutId
    ) {
        return new ShortcutInfo.Builder(context, shortcutId);
    }
}
