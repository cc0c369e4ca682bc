package com.pelvedor.swiftrydedriver.models;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * A country of assets/country_codes.json ({name, dial_code, country_code, flag}), read by
 * Utils.getCountryList. The one the driver picked for the phone number is kept in the `country`
 * table, which holds a single row.
 */
@Entity(tableName = "country")
public class Country implements Comparable<Country> {

    /**
     * Not in the JSON; every country has the same key, so inserting one replaces the stored pick.
     */
    @PrimaryKey
    private int pid;

    /**
     * compareTo reads this, so every country in a sorted list needs a name.
     */
    private String name;

    /**
     * Dialling prefix including the plus sign, e.g. "+92".
     */
    private String dial_code;

    /**
     * ISO 3166 region code, e.g. "PK".
     */
    private String country_code;

    /**
     * Address of the flag image.
     */
    private String flag;

    /**
     * Room maps each private field to its column through this getter and setter pair.
     */
    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDial_code() {
        return dial_code;
    }

    public void setDial_code(String dial_code) {
        this.dial_code = dial_code;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Alphabetical by name, so the sorted list reads as a country picker.
     */
    @Override
    public int compareTo(@NonNull Country other) {
        // Throws NullPointerException if either name is null. The order is case-sensitive, so a
        // name starting in lower case sorts after every capitalised one.
        return name.compareTo(other.name);
    }
}
