// Stand-in for the legacy Places API's AutocompletePredictionBuffer (com.google.android.gms.location.places),
// which no registry reachable here serves. It holds the predictions for one query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Result, Iterable<AutocompletePrediction> {

    private final Status status;
    private List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = new ArrayList<>(predictions);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public AutocompletePrediction get(int position) {
        return predictions.get(position);
    }

    public int getCount() {
        return predictions.size();
    }

    /** Lets go of the predictions; the buffer is empty afterwards. */
    public void release() {
        predictions = Collections.emptyList();
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }
}
