package com.miroro.assets;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Reads named lists of entries from a JSON asset.
 */
public interface JsonAssetLoader {
    /**
     * Keyed by list name; each entry maps field names to their text.
     */
    Map<String, List<Map<String, String>>> readJsonAsset(Context context, String file);
}
