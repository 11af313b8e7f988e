/*
 * Reads a whole asset into memory, decodes it as UTF-8 JSON and copies each top-level array of
 * flat objects into a list of string maps under that top-level name. Any failure is logged and
 * ends the read, so the caller gets whichever names were finished before it, possibly none.
 */
package com.miroro.assets;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads an asset shaped {"name": [{"id": "...", "desc": "..."}, ...], ...} into a mutable map; a
 * missing or unreadable asset gives an empty map.
 */
public class JsonAssetReader implements JsonAssetLoader {

    @Override
    public Map<String, List<Map<String, String>>> readJsonAsset(Context context, String file) {
        Map<String, List<Map<String, String>>> lists = new HashMap<>();
        // Try-with-resources closes the asset stream on every path, including the parse failures
        // below.
        try (InputStream in = context.getAssets().open(file)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((length = in.read(buffer)) != -1) {
                text.write(buffer, 0, length);
            }
            JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                // A top-level value that is not an array, or an element that is not an object,
                // throws and stops the loop; names already put stay in the returned map.
                JSONArray array = json.getJSONArray(name);
                List<Map<String, String>> entries = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Map<String, String> entry = new HashMap<>();
                    for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Android's org.json getString also turns numbers and booleans into their
                        // text form.
                        entry.put(key, item.getString(key));
                    }
                    entries.add(entry);
                }
                lists.put(name, entries);
            }
        } catch (Exception e) {
            Log.d("JsonAssetReader", "No dropdown lists in " + file + ": " + e);
        }
        return lists;
    }
}
