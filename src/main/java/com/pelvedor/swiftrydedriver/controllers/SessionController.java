package com.pelvedor.swiftrydedriver.controllers;

import com.google.android.gms.maps.model.LatLng;
import com.pelvedor.swiftrydedriver.models.CancelReasonModel;
import com.pelvedor.swiftrydedriver.models.DriverModel;
import com.pelvedor.swiftrydedriver.models.DriverPartnerModel;
import com.pelvedor.swiftrydedriver.models.SavedPlacesModel;

import java.util.ArrayList;

/**
 * In-memory state of the current session, shared by every screen for the life of the process.
 * It needs no Context, so it can be read while fragments and activities are still being built.
 * The signed-in driver is loaded into it by AppController at start-up and by SigninActivity.
 */
public class SessionController {

    /**
     * Created on first getInstance call and kept for the life of the process, so everything held
     * here is lost when the process ends.
     */
    private static SessionController instance;

    /**
     * Never null. Until a driver signs in (or is restored at start-up) it is a signed-out driver
     * whose id is 0, which SplashActivity reads as "nobody signed in".
     */
    private DriverModel driverModel;

    /**
     * The public driver profile, filled from getPartnerDriverProfile and edited by the profile
     * screens; an empty one until the first reply.
     */
    private DriverPartnerModel partnerModel = new DriverPartnerModel();

    /**
     * The destination the driver set; an empty, unset place until one is chosen.
     */
    private SavedPlacesModel savedPlacesModel = new SavedPlacesModel();

    /**
     * Cancellation reasons, filled by NetworkController.getCancellationReasonsDriver.
     */
    private ArrayList<CancelReasonModel> reasonsList = new ArrayList<>();

    /**
     * App language code, used in web page URLs and in the "language" request parameter.
     */
    private String language = "en";

    /**
     * Both flags start false in every new process, and this class never restores them.
     */
    private boolean driverOnline = false;
    private boolean admin_approval = false;

    /**
     * The booking in progress, 0 when there is none.
     */
    private int bookingId = 0;

    private LatLng startLatLng;
    private String startAddress;
    private LatLng endLatLng;
    private String endAddress;

    /**
     * The constructor is private, so getInstance is the only way to get an instance. The seeded
     * driver's id of 0 is what marks "nobody signed in".
     */
    private SessionController() {
        driverModel = new DriverModel();
        driverModel.setId(0L);
    }

    /**
     * Synchronized so that two threads calling this first at the same moment cannot build two
     * instances. Every later call also takes the lock.
     */
    public static synchronized SessionController getInstance() {
        if (instance == null) {
            instance = new SessionController();
        }
        return instance;
    }

    public DriverModel getDriverModel() {
        return driverModel;
    }

    /**
     * Must not be given null: getDriver_id calls through this field without checking it.
     */
    public void setDriverModel(DriverModel driverModel) {
        this.driverModel = driverModel;
    }

    /**
     * The signed-in driver's id (the same as getDriverModel().getId()).
     */
    public Long getDriver_id() {
        // Throws NullPointerException if setDriverModel was given null.
        return driverModel.getId();
    }

    public DriverPartnerModel getPartnerModel() {
        return partnerModel;
    }

    public void setPartnerModel(DriverPartnerModel partnerModel) {
        this.partnerModel = partnerModel;
    }

    public SavedPlacesModel getSavedPlacesModel() {
        return savedPlacesModel;
    }

    public void setSavedPlacesModel(SavedPlacesModel savedPlacesModel) {
        this.savedPlacesModel = savedPlacesModel;
    }

    /**
     * Hands out the live list, so a change made by one caller is seen by every other screen.
     */
    public ArrayList<CancelReasonModel> getReasonsList() {
        return reasonsList;
    }

    public void setReasonsList(ArrayList<CancelReasonModel> reasonsList) {
        this.reasonsList = reasonsList;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isDriverOnline() {
        return driverOnline;
    }

    public void setDriverOnline(boolean driverOnline) {
        this.driverOnline = driverOnline;
    }

    public boolean isAdmin_approval() {
        return admin_approval;
    }

    public void setAdmin_approval(boolean admin_approval) {
        this.admin_approval = admin_approval;
    }

    public int getBookingId() {
        return bookingId;
    }

    /**
     * Set back to 0 when no booking is in progress.
     */
    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public void setStartLatLng(LatLng startLatLng) {
        this.startLatLng = startLatLng;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public void setEndLatLng(LatLng endLatLng) {
        this.endLatLng = endLatLng;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }
}
