/*
 * Resolves a string resource name to its id in the app's own package and returns that string; a
 * name with no such resource gives id 0, and getString then throws Resources.NotFoundException.
 */
package com.miroro.assets;

import android.content.Context;

/**
 * Looks up the app's string resources by name.
 */
public class ResourceStringLoader {
    private final Context context;

    public ResourceStringLoader(Context context) {
        this.context = context;
    }

    public String getStringByName(String name) {
        return context.getString(
                context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
