/*
 * Loads a JSON array from the app's assets into a list of objects using Gson. readAsset gathers
 * the asset text, and read parses it with the given array class.
 */
package com.pelvedor.swiftrydedriver.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AssetsReader {

    /**
     * Returns an empty list when the asset is empty or cannot be opened. Only IOException is
     * caught, so malformed JSON throws out of this method.
     */
    public static <T> List<T> read(Context context, String assetName, Class<T[]> tClass) {
        String assetsJson;
        List<T> dataList = new ArrayList<>();

        try {
            assetsJson = readAsset(context, assetName);

            if (!TextUtils.isEmpty(assetsJson)) {
                GsonBuilder gsonBuilder = new GsonBuilder();

                Gson gson = gsonBuilder.create();
                T[] data = gson.fromJson(assetsJson, tClass );
                // Arrays.asList gives a fixed-size view of the parsed array, unlike the growable
                // empty ArrayList returned otherwise.
                dataList = Arrays.asList(data);
            }

        } catch (IOException e) {
            Log.e("Asset read error", e.getMessage(), e);
        }
        return dataList;
    }

    private static String readAsset(Context context, String asset) throws IOException {
        StringBuilder data = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open
                (asset)))) {
            String line;

            // readLine drops line terminators, so the lines are joined with no separator.
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }
        }
        return data.toString();
    }
}
