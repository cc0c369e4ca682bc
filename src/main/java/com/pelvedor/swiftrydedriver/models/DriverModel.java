/*
 * Holds the signed-in driver's profile as a plain bean that both Gson and Room fill. Gson writes
 * the private fields directly by their names, while Room reads and writes each column through the
 * matching getter and setter pair. No accessor checks or converts anything; each one only returns
 * or replaces one field, so any check on the values belongs where the object is built or read. The
 * boxed Integer and Long fields can hold null, so a key missing from the reply stays null rather
 * than turning into 0.
 */
package com.pelvedor.swiftrydedriver.models;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * The signed-in driver: parsed by Gson from the "user" object of the sign-in reply and from
 * getDriverProfile, kept in SessionController and stored in the `user` table. Field names are the
 * JSON keys and the column names.
 */
@Entity(tableName = "user")
public class DriverModel {

    /**
     * Local key only. It is never sent by the server and stays 0, so the table holds a single row
     * that every insertOrReplaceUser overwrites.
     */
    @PrimaryKey
    private int pid;

    /**
     * Stored as an ordinary column of the user table along with every other field, since Room maps
     * each field of the entity that is not ignored.
     */
    private String secret_key;
    /**
     * The server's driver id; 0 until a driver has signed in (SplashActivity reads 0 as signed out).
     */
    private Long id = 0L;
    private String firstname;
    private String lastname;
    private String image;
    private String mobile;
    private String email;
    private Integer country_id;
    private Integer state_id;
    private Integer city_id;
    private String country_name;
    private String state_name;
    private String city_name;
    private Integer vehicle_type_id;
    private String vehicle_type;
    private String location;
    private String postal_code;
    private Integer gender;
    /**
     * Unlike the snake_case fields, these two are camelCase; Gson maps by field name here, so the
     * name must match the JSON key exactly, and renaming the field also renames its column.
     */
    private String carImage;
    private String carNumberPlate;
    private String referral_code;
    /**
     * Boxed, so it is null when the reply carries no status; nothing in this class turns it into a
     * boolean.
     */
    private Integer online_status;

    /**
     * Room needs a getter and setter named after each private field (getSecret_key for secret_key,
     * and so on); renaming a field without renaming its pair makes Room's generated table code
     * fail at build time.
     */
    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public void setSecret_key(String secret_key) {
        this.secret_key = secret_key;
    }

    /**
     * Returns the boxed value as stored: 0L until set, and null if setId(null) was called or Gson
     * read a JSON null, in which case unboxing it to a long throws a NullPointerException.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getCountry_id() {
        return country_id;
    }

    public void setCountry_id(Integer country_id) {
        this.country_id = country_id;
    }

    public Integer getState_id() {
        return state_id;
    }

    public void setState_id(Integer state_id) {
        this.state_id = state_id;
    }

    public Integer getCity_id() {
        return city_id;
    }

    public void setCity_id(Integer city_id) {
        this.city_id = city_id;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public String getState_name() {
        return state_name;
    }

    public void setState_name(String state_name) {
        this.state_name = state_name;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public Integer getVehicle_type_id() {
        return vehicle_type_id;
    }

    public void setVehicle_type_id(Integer vehicle_type_id) {
        this.vehicle_type_id = vehicle_type_id;
    }

    public String getVehicle_type() {
        return vehicle_type;
    }

    public void setVehicle_type(String vehicle_type) {
        this.vehicle_type = vehicle_type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPostal_code() {
        return postal_code;
    }

    public void setPostal_code(String postal_code) {
        this.postal_code = postal_code;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public String getCarImage() {
        return carImage;
    }

    public void setCarImage(String carImage) {
        this.carImage = carImage;
    }

    public String getCarNumberPlate() {
        return carNumberPlate;
    }

    public void setCarNumberPlate(String carNumberPlate) {
        this.carNumberPlate = carNumberPlate;
    }

    public String getReferral_code() {
        return referral_code;
    }

    public void setReferral_code(String referral_code) {
        this.referral_code = referral_code;
    }

    public Integer getOnline_status() {
        return online_status;
    }

    public void setOnline_status(Integer online_status) {
        this.online_status = online_status;
    }
}
