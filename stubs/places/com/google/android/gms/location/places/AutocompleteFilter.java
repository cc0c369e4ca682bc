// Stand-in for the legacy Places API's AutocompleteFilter (com.google.android.gms.location.places), which no
// registry reachable here serves. It holds just the members this app calls: the country that predictions are
// restricted to.
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    private final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    /** A two-letter ISO 3166-1 country code, or null for any country. */
    public String getCountry() {
        return country;
    }

    public static class Builder {

        private String country;

        public Builder() {
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
