package com.norrelia.mytrails.state;

/**
 * Posted on the event bus when a track changes; type is the kind of change.
 */
public class TrackEvent {
    public final int id;
    public final int type;

    public TrackEvent(int id, int type) {
        this.id = id;
        this.type = type;
    }
}
