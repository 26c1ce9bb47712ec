package com.norrelia.mytrails.state;

import com.norrelia.mytrails.model.Waypoint;

/**
 * Posted on the event bus when a waypoint changes.
 */
public class WaypointEvent {
    public final Waypoint waypoint;

    public WaypointEvent(Waypoint waypoint) {
        this.waypoint = waypoint;
    }
}
