// Part of the stand-in for the legacy Places API (com.google.android.gms.location.places), which no registry
// reachable here serves: the small list of real places that GeoDataApi searches, read once from places.json,
// which sits beside this class on the classpath.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The first call to all reads places.json under the class lock into an unmodifiable list, and
 * later calls share that list. A missing file or field throws IllegalStateException and leaves the
 * list unset, so the next call reads the file again. byId scans the list and returns the first
 * place with that id, or null.
 */
final class PlaceList {

    private static List<Entry> places;

    private PlaceList() {
    }

    static synchronized List<Entry> all() {
        if (places == null) {
            places = load();
        }
        return places;
    }

    static Entry byId(String id) {
        for (Entry place : all()) {
            if (place.id.equals(id)) {
                return place;
            }
        }
        return null;
    }

    private static List<Entry> load() {
        try (InputStream in = PlaceList.class.getResourceAsStream("places.json")) {
            if (in == null) {
                throw new IllegalStateException("places.json is not on the classpath beside " + PlaceList.class.getName());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, n);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            List<Entry> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new Entry(o.getString("id"), o.getString("name"), o.getString("address"),
                        o.getString("country"), new LatLng(o.getDouble("lat"), o.getDouble("lng"))));
            }
            return Collections.unmodifiableList(list);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read places.json", e);
        }
    }

    static final class Entry implements Place {
        final String id;
        final String name;
        final String address;
        final String country;
        final LatLng latLng;

        Entry(String id, String name, String address, String country, LatLng latLng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.country = country;
            this.latLng = latLng;
        }

        /** The name and the address in one line, as predictions show it. */
        String fullText() {
            return name + ", " + address;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public String toString() {
            return fullText();
        }
    }

    /** A place that matched a query; query is already trimmed and lower-cased. */
    static final class Prediction implements AutocompletePrediction {
        private final Entry place;
        private final String query;

        Prediction(Entry place, String query) {
            this.place = place;
            this.query = query;
        }

        @Override
        public String getPlaceId() {
            return place.id;
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            String text = place.fullText();
            if (matchStyle == null || query.isEmpty()) {
                return text;
            }
            SpannableString styled = new SpannableString(text);
            String lower = text.toLowerCase(Locale.ROOT);
            // This styles every occurrence of the query that does not overlap an earlier one. For
            // "an" in "Banana", the spans cover 1–3 and 3–5. Each span gets its own wrapped copy
            // of the style, because attaching one span object a second time would only move it.
            for (int at = lower.indexOf(query); at >= 0; at = lower.indexOf(query, at + query.length())) {
                styled.setSpan(CharacterStyle.wrap(matchStyle), at, at + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return styled;
        }

        @Override
        public String toString() {
            return place.fullText();
        }
    }
}
