package com.pelvedor.swiftrydedriver.route;

/**
 * Why a route could not be found: the Directions service's status and error message, or the
 * network or parsing failure.
 */
public class RouteException extends Exception {

    /**
     * For a service status with no underlying exception.
     */
    public RouteException(String message) {
        super(message);
    }

    public RouteException(String message, Throwable cause) {
        super(message, cause);
    }
}
