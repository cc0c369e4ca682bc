package com.pelvedor.swiftrydedriver.models;

/**
 * One suggestion row of PlaceArrayAdapter: the place id to look up once chosen and the text shown.
 */
public class PlaceAutocompleteCustom {

    /**
     * Where a suggestion came from; every row today is an autocomplete prediction.
     */
    public enum PlaceType {
        PREDICTION
    }

    /**
     * These are CharSequence, not String; call toString before sending placeId in a request.
     */
    public CharSequence placeId;
    public CharSequence description;
    public PlaceType type;

    public PlaceAutocompleteCustom(CharSequence placeId, CharSequence description, PlaceType type) {
        this.placeId = placeId;
        this.description = description;
        this.type = type;
    }

    /**
     * The adapter's list rows and the AutoCompleteTextView show this text.
     */
    @Override
    public String toString() {
        // Throws NullPointerException if the row was built with a null description.
        return description.toString();
    }
}
