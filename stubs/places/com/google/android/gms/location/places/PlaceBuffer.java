// Stand-in for the legacy Places API's PlaceBuffer (com.google.android.gms.location.places), which no registry
// reachable here serves. It holds just the members this app calls: the result of a place lookup.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PlaceBuffer implements Result, Iterable<Place> {

    private final Status status;
    private List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = new ArrayList<>(places);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Place get(int position) {
        return places.get(position);
    }

    public int getCount() {
        return places.size();
    }

    /** Lets go of the places; the buffer is empty afterwards. */
    public void release() {
        places = Collections.emptyList();
    }

    @Override
    public Iterator<Place> iterator() {
        return places.iterator();
    }
}
