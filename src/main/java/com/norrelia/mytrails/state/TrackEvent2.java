package com.norrelia.mytrails.state;

/**
 * Posted on the event bus when a waypoint row changes; type is the kind of change.
 */
public class TrackEvent2 {
    public final int id;
    public final int type;

    public TrackEvent2(int id, int type) {
        this.id = id;
        this.type = type;
    }
}
