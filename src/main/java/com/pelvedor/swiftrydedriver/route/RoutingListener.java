package com.pelvedor.swiftrydedriver.route;

import java.util.List;

/**
 * Receives the progress and result of a {@link Routing} request, on the main thread.
 */
public interface RoutingListener {

    /**
     * Called on the main thread before the request is sent.
     */
    void onRoutingStart();

    void onRoutingFailure(RouteException e);

    /**
     * @param route                every route the Directions service returned
     * @param shortestRouteIndex   index in route of the shortest one by distance
     */
    void onRoutingSuccess(List<Route> route, int shortestRouteIndex);

    /**
     * Called in place of success or failure once the task is cancelled.
     */
    void onRoutingCancelled();
}
