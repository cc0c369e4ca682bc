package com.pelvedor.swiftrydedriver.utils;

/**
 * API and web URLs used by the app.
 */
public class URLs {

    /**
     * The path constants below begin with "/", so joining them to webBaseURL, which ends in "/",
     * gives a double slash.
     */
    public static final String baseURL = System.getProperty("baseURL", "https://rideservice.example/api/");

    public static final String webBaseURL = "https://rideservice.example/";
    /**
     * HELP_URL and PRO_TIPS_URL point to the same path.
     */
    public static final String SIGNUP = "/driver";
    public static final String HELP_URL = "/faqs";
    public static final String PRO_TIPS_URL = "/faqs";
    public static final String PinkSlip = "/pink-slip/";
    public static final String AsoftLink = "https://www.devstudio.example/";
    public static final String Terms_Conditions = "/terms-conditions";
    public static final String Privacy_Policy = "/privacy-policy";
    public static final String About_Us = "/about-miryde";
}
