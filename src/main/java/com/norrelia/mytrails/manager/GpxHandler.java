/*
 * Turns a GPX document into stored tracks and waypoints as SAX callbacks. startElement opens a
 * track, a point or a waypoint, and for value elements such as time, ele or name it sets a numeric
 * state and clears the text buffer. characters appends text only while that state is positive.
 * endElement applies the trimmed text to whichever of the current track, location or waypoint is
 * open, then resets the state to 0. When a trk or rte closes, its bounds and seen channels are
 * finalised and it is stored with the waypoints gathered so far, or in intoTrack mode kept or
 * cleared by start offset. At the end of gpx, waypoints with no track get a track of their own.
 */
package com.norrelia.mytrails.manager;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.Waypoint;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;

import java.text.ParseException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the content handler for the SAX parser
 */
public class GpxHandler extends DefaultHandler {
    /**
     * Supplies the abort flag, the file store for waypoints and pauses, the database writer, the
     * GPX file lookup and the loader listener.
     */
    private TrackManager owner;
    /**
     * A point whose distance from the last stored point comes out below this value is dropped
     * rather than added.
     */
    private static final float TRACK_THRESHOLD = 5;
    /**
     * Keeps the location
     */
    private Location currentLocation = new Location("load GPX");
    /**
     * The current parser state - if it is less than 0, we are ignoring data
     */
    private int state = 0;
    /**
     * This stores the distance from the previous point, if we are in a trkpt
     * element
     */
    private float[] distanceThreshold = {TRACK_THRESHOLD};
    /**
     * This is where we store element values to be retrieved in the endElement
     * tag
     */
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * If we are currently in a trk element, this is it.
     */
    private TrackReadOnly currentTrack = null;
    /**
     * Hands out start offsets 0, 1, 2 in document order to each trk or rte, and to an
     * orphan-waypoint track, unless a number element overrides them.
     */
    private int trackCounter = 0;

    /**
     * Bounds start outside the valid coordinate ranges so the first kept point replaces both ends,
     * e.g. a single point at latitude 10 gives min and max of 10. They are reset at each track
     * start.
     */
    private float minLat = 181;
    private float maxLat = -181;
    private float minLon = 361;
    private float maxLon = -361;
    /**
     * Each flag records whether any point of the current track carried that value. Channels never
     * seen are cleared from the track when it closes, and all flags reset at the next track start.
     */
    private boolean hasAltitude = false;
    private boolean hasSpeed = false;
    private boolean hasTime = false;
    private boolean hasAccuracy = false;
    /**
     * Ensures only the first time value of a track becomes its initial timestamp.
     */
    private boolean timeSet = false;
    private boolean hasPressure = false;
    private boolean hasTemperature = false;
    private boolean hasAltimeter = false;
    /**
     * Source document; its URI string is stored as the GPX path of every track built here.
     */
    private DocumentFile context;
    /**
     * Set once a non-empty track is stored or orphan waypoints get a track; it is never reset.
     */
    boolean loadedAnyTrack = false;
    /**
     * Gathers waypoints for the whole document and is never cleared, so every track that closes is
     * given copies of all waypoints read before it.
     */
    private ArrayList<Waypoint> waypoints = new ArrayList<>();
    private Waypoint currentWaypoint = null;
    /**
     * Text of a link seen outside a waypoint, held until the next track closes and then offered as
     * that track's name if it has none.
     */
    private String pendingLink = null;
    /**
     * Tells the end of gpx whether any non-empty track was stored, which decides if waypoints need
     * a track of their own.
     */
    private boolean trackFound = false;
    /**
     * When non-null, points are loaded into this existing track instead of new ones, and only the
     * track numbered onlyTrackNum is kept.
     */
    private TrackReadOnly intoTrack;
    /**
     * When true, tracks built here are made visible.
     */
    private boolean keepRecording;
    /**
     * Id of the last track stored, or -1 if none has been stored yet.
     */
    int resultTrackId = -1;
    /**
     * Number read from mytrails:version; it decides whether the recording time is taken from the
     * file.
     */
    private int version = 0;
    /**
     * Start offset of the one track wanted in intoTrack mode; it is ignored otherwise.
     */
    private int onlyTrackNum;

    @Override
    public void characters(final char[] ch, final int start, final int length) {

        // A state of 0 means no value element is open and -1 means the current point is being
        // skipped, so text is dropped in both cases.
        if (this.state <= 0) {
            return;
        }
        this.textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) {

        // Throwing from any end tag while the owner's loading flag is set unwinds the SAX parse
        // and stops the import.
        if (this.owner.loading) {
            throw new RuntimeException("Stopped GPX loader");
        }
        if (localName.equals("trkpt") || localName.equals("rtept")) {
            // State -1 means startElement found this point too close to the previous one, so it is
            // not added. Resetting to 0 lets the following elements be handled again.
            if (this.state != -1) {
                this.currentTrack.addPoint(this.currentLocation, true);
                final float latdouble = (float) this.currentLocation.getLatitude();
                if (latdouble > this.maxLat) {
                    this.maxLat = latdouble;
                }
                if (latdouble < this.minLat) {
                    this.minLat = latdouble;
                }
                final float londouble = (float) this.currentLocation.getLongitude();
                if (londouble > this.maxLon) {
                    this.maxLon = londouble;
                }
                if (londouble < this.minLon) {
                    this.minLon = londouble;
                }
            } else {
                this.state = 0;
            }
        } else if (localName.equals("trk") || localName.equals("rte")) {
            // A track with no points is not stored and only a warning is logged.
            if (this.currentTrack.size2() > 0) {
                this.loadedAnyTrack = true;
                this.trackFound = true;
                // Bounds are passed in the order min lat, max lat, min lon, max lon.
                final float[] tmpbounds = {this.minLat, this.maxLat, this.minLon, this.maxLon};
                // The source type comes from the time of the last point; a result of 0 also clears
                // the track's timestamps below.
                final int trackSource = (int) this.currentTrack.getTimeAt(this.currentTrack.size2() - 1) / 1000;
                this.currentTrack.updateBounds(tmpbounds);
                this.currentTrack.setSourceType(trackSource);

                // Pause time is the sum taken by the file store over the waypoints collected so
                // far.
                this.currentTrack.setPauseDuration(this.owner.fileStore.sumPauseDurations(this.waypoints));

                // Drops each optional channel that no point of this track supplied, so absent data
                // is not stored as zero values.
                if (!this.hasAccuracy) {
                    this.currentTrack.clearAccuracy();
                }
                if (!this.hasAltitude) {
                    this.currentTrack.clearAltitude();
                }
                if (!this.hasSpeed) {
                    this.currentTrack.clearSpeed();
                }
                if (!this.hasTime || trackSource == 0) {
                    this.currentTrack.clearTimestamps();
                }
                if (!this.hasPressure) {
                    this.currentTrack.clearPressure();
                }
                if (!this.hasTemperature) {
                    this.currentTrack.clearTemperature();
                }
                if (!this.hasAltimeter) {
                    this.currentTrack.clearAltimeter();
                }
                if (this.pendingLink != null) {
                    this.currentTrack.setNameIfAbsent(this.pendingLink);
                    this.pendingLink = null;
                }

                Logger.debug("MyTrails", "GpxHandler: endElement TRK " + this.currentTrack + " - intoTrack: " + this.intoTrack + " - onlyTrackNum: " + this.onlyTrackNum);

                // In intoTrack mode a track whose start offset differs from onlyTrackNum is
                // discarded by clearing intoTrack, and parsing moves on to the next track.
                if (this.intoTrack != null && (this.onlyTrackNum != this.currentTrack.getStartOffset())) {
                    Logger.debug("MyTrails", "GpxHandler: endElement loaded a track, but it's not the one we wanted");
                    this.intoTrack.clear(false);
                } else {
                    // Only newly built tracks are written here; an intoTrack is already known to
                    // the owner.
                    if (this.intoTrack == null) {
                        this.owner.writeTrackToDb(this.currentTrack);
                    }
                    resultTrackId = this.currentTrack.getId();
                    // The file path comes from the track id, so it is set only after the track has
                    // an id.
                    this.currentTrack.setFile(this.owner.gpxFile(this.currentTrack.getId()));
                    this.currentTrack.saveToCache();
                    // Each waypoint is copied before its track id is set, so the shared list keeps
                    // its original objects for later tracks.
                    for (Waypoint waypoint: waypoints) {
                        waypoint = new Waypoint(waypoint);
                        waypoint.setTrackId(this.currentTrack.getId());
                        this.owner.fileStore.save(waypoint);
                    }
                    Logger.debug("MyTrails", "GpxHandler: endElement loaded " + AppUtil.describeFile(this.context) + ": " + this.currentTrack.size2() + " points");
                    if (this.intoTrack != null) {
                        // The wanted track is complete, so this exception ends the parse early for
                        // the caller to catch.
                        throw new DoneLoadingException("We just wanted this track, aborting...");
                    } else if (this.owner.gpxLoader.listener != null) {
                        this.owner.gpxLoader.listener.onLoaded(null);
                    }
                }
            } else {
                Logger.warning("MyTrails", "GpxHandler: empty track");
            }
            // Clearing the track marks that later name, desc or time elements now belong to a
            // waypoint or to nothing.
            this.currentTrack = null;
        } else if (localName.equals("wpt")) {
            // A description equal to the waypoint name is blanked so the same text is not stored
            // twice.
            if (!TextUtils.isEmpty(this.currentWaypoint.getDescription()) && this.currentWaypoint.getDescription().equals(this.currentWaypoint.getName())) {
                this.currentWaypoint.setDescription("");
            }
            this.waypoints.add(this.currentWaypoint);
            this.currentWaypoint = null;
        } else if (localName.equals("gpx")) {
            Logger.debug("MyTrails", "GpxHandler: end of GPX: waypoints: " + this.waypoints + " - trackFound: " + this.trackFound + " - intoTrack: " + this.intoTrack);
            // Runs only when waypoints were read but no non-empty track was stored, so the
            // waypoints still have a track to belong to.
            if (this.waypoints.size() != 0 && !this.trackFound) {
                this.loadedAnyTrack = true;
                Logger.info("MyTrails", "GpxHandler: Created empty track for orphan waypoints");
                TrackReadOnly track = this.intoTrack;
                // Outside intoTrack mode a new track gets the next start offset, this document's
                // path, zero distance and no optional channels.
                if (track == null) {
                    track = new TrackReadOnly();
                    track.setStartOffset(this.trackCounter++);
                    track.setGpxPath(this.context.getUri().toString());
                    track.clearAccuracy();
                    track.clearAltitude();
                    track.clearTimestamps();
                    track.clearSpeed();
                    track.setDistance(0);
                    track.setSourceType(0);
                }
                // Bounds come from the waypoint coordinates, using the same out-of-range start
                // values as the track bounds.
                float latMinMax = 181f;
                float latMaxMin = -181f;
                float lonMinMax = 361f;
                float lonMaxMin = -361f;
                for (final Waypoint wpt : this.waypoints) {
                    float value = (float) wpt.getLatitude();
                    if (value > latMaxMin) {
                        latMaxMin = value;
                    }
                    if (value < latMinMax) {
                        latMinMax = value;
                    }
                    value = (float) wpt.getLongitude();
                    if (value > lonMaxMin) {
                        lonMaxMin = value;
                    }
                    if (value < lonMinMax) {
                        lonMinMax = value;
                    }

                }
                track.updateBounds(new float[]{latMinMax, latMaxMin, lonMinMax, lonMaxMin});
                // Unlike tracks from trk elements, this track is also hidden when keepRecording is
                // false.
                track.setVisible(this.keepRecording);
                this.owner.writeTrackToDb(track);
                this.resultTrackId = track.getId();
                track.saveToCache();
                for (final Waypoint waypoint : this.waypoints) {
                    Waypoint cpy = new Waypoint(waypoint);
                    cpy.setTrackId(track.getId());
                    this.owner.fileStore.save(cpy);
                }
            }
        } else if (this.state != -1) {
            try {
                // Whitespace around the value is removed first, so a value of only spaces counts
                // as empty.
                final String text = this.textBuffer.toString().trim();
                switch (this.state) {
                    case 1:
                        if (text.length() != 0) {
                            long time = 0;
                            // Three formats are tried in turn: isoFormat, then isoMillisFormat,
                            // then isoFormatNoZone. If the last one also fails, the exception
                            // reaches the catch below and the time is dropped.
                            try {
                                time = Track.isoFormat.parse(text).getTime();
                            } catch (final ParseException ex) {
                                try {
                                    time = Track.isoMillisFormat.parse(text).getTime();
                                } catch (final ParseException exIso) {
                                    time = Track.isoFormatNoZone.parse(text).getTime();
                                }

                            }
                            if (this.currentTrack != null) {
                                // Only the first time in a track becomes its initial timestamp;
                                // later ones just stamp the current point.
                                if (!this.timeSet) {
                                    this.currentTrack.setInitTimestamp(time);
                                    this.timeSet = true;
                                }
                                this.hasTime = true;
                                this.currentLocation.setTime(time);
                            } else if (this.currentWaypoint != null) {
                                this.currentWaypoint.setTime(time);
                            }
                        }
                        break;
                    case 2:
                        // elevation
                        if (text.length() != 0) {
                            if (this.currentTrack != null) {
                                this.hasAltitude = true;
                                this.currentLocation.setAltitude(Float.parseFloat(text));
                            } else if (this.currentWaypoint != null) {
                                // Waypoint altitude is truncated to a whole number, e.g. 123.9 is
                                // stored as 123.
                                this.currentWaypoint.setAltitude((int) Float.parseFloat(text));
                            }
                        }
                        break;
                    case 3:
                        // accuracy
                        if (text.length() != 0) {
                            // The hdop value is stored as the point's accuracy.
                            this.hasAccuracy = true;
                            this.currentLocation.setAccuracy(Float.parseFloat(text));
                        }
                        break;
                    case 4:
                        // track or waypoint name
                        if (text.length() != 0) {
                            // A track takes the first name only while it has none. Otherwise the
                            // text goes to the open waypoint, if any.
                            if (this.currentTrack != null && this.currentTrack.getName() == null) {
                                this.currentTrack.setSourceName(text);
                            } else if (this.currentWaypoint != null) {
                                this.currentWaypoint.setName(text);
                            }
                        }
                        break;
                    case 5:
                        // track label or waypoint description
                        if (text.length() != 0) {
                            if (this.currentTrack != null) {
                                this.currentTrack.setLabel(text);
                            } else if (this.currentWaypoint != null) {
                                this.currentWaypoint.setDescription(text);
                            }
                        }
                        break;
                    case 6:
                        if (text.length() != 0) {
                            // An explicit number replaces the counter-based start offset, and that
                            // is the value compared with onlyTrackNum.
                            this.currentTrack.setStartOffset(Integer.parseInt(text));
                        }
                        break;
                    case 7:
                        if (this.currentTrack != null) {
                            this.currentTrack.setColor(Integer.parseInt(text));
                        } else if (this.currentWaypoint != null) {
                            this.currentWaypoint.setColor(Integer.parseInt(text));
                            // A waypoint that carries a color does not use the track's color.
                            this.currentWaypoint.setUseTrackColor(false);
                        }
                        break;
                    case 8:
                        if (this.currentWaypoint != null) {
                            this.currentWaypoint.setPhotoCount(Integer.parseInt(text));
                        }
                        break;
                    case 9:
                        if (this.currentTrack != null) {
                            // Below version 5260 the recording time in the file is not used and
                            // the timestamp is set to -1.
                            if (this.version >= 5260) {
                                this.currentTrack.setTimestamp(Long.parseLong(text));
                            } else {
                                this.currentTrack.setTimestamp(-1);
                            }
                        }
                        break;
                    case 10:
                        // speed
                        this.hasSpeed = true;
                        this.currentLocation.setSpeed(Float.parseFloat(text));
                        break;
                    case 11:
                        // version
                        this.version = Integer.parseInt(text);
                        break;
                    case 12:
                        // rating
                        if (this.currentTrack != null) {
                            this.currentTrack.setSampleRate(Integer.parseInt(text));
                        }
                        break;
                    case 13:
                        // barometric pressure
                        this.hasPressure = true;
                        // Pressure, temperature and altimeter go into the location's extras
                        // bundle, created on first use for each point.
                        if (this.currentLocation.getExtras() == null) {
                            this.currentLocation.setExtras(new Bundle());
                        }
                        this.currentLocation.getExtras().putFloat("pressure", Float.parseFloat(text));
                        break;
                    case 14:
                        // temperature
                        this.hasTemperature = true;
                        if (this.currentLocation.getExtras() == null) {
                            this.currentLocation.setExtras(new Bundle());
                        }
                        this.currentLocation.getExtras().putFloat("temperature", Float.parseFloat(text));
                        break;
                    case 15:
                        // altimeter
                        this.hasAltimeter = true;
                        if (this.currentLocation.getExtras() == null) {
                            this.currentLocation.setExtras(new Bundle());
                        }
                        this.currentLocation.getExtras().putFloat("altimeter", Float.parseFloat(text));
                        break;
                    case 16:
                        if (this.currentTrack != null) {
                            this.currentTrack.setDescription(text);
                        }
                        break;
                    case 17:
                        if (this.currentWaypoint == null) {
                            // Links inside a waypoint are ignored; the others wait in pendingLink
                            // until a track closes.
                            this.pendingLink = text;
                        }
                        break;
                    case 18:
                        // A track without a name takes the tags text as its title; inside a
                        // waypoint the text becomes its tags.
                        if (this.currentTrack != null && this.currentTrack.getName() == null) {
                            this.currentTrack.setTitle(text);
                        } else if (this.currentWaypoint != null) {
                            this.currentWaypoint.setTags(text);
                        }
                        break;
                }
            } catch (final Throwable e) {
                try {
                    Logger.warningWithThrowable("MyTrails", "GpxHandler: characters " + this.state + " - " + this.textBuffer.toString(), e);
                } finally {
                    this.state = 0;
                }
            } finally {
                this.state = 0;
            }
        }
    }

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) {

        // Inside a skipped point all opening tags are ignored, so its child values never set a
        // state.
        if (this.state < 0) {
            return;
        }
        if (localName.equals("trk") || localName.equals("rte")) {
            // Outside intoTrack mode each trk or rte starts a new track with room allocated for
            // its optional channels.
            if (this.intoTrack == null) {
                this.currentTrack = new TrackReadOnly();
                this.currentTrack.allocateOptional(true, true, true);
            } else {
                this.currentTrack = this.intoTrack;
            }
            this.minLat = 181;
            this.maxLat = -181;
            this.minLon = 361;
            this.maxLon = -361;
            this.hasAltitude = false;
            this.hasSpeed = false;
            this.hasTime = false;
            this.hasAccuracy = false;
            this.timeSet = false;
            this.hasPressure = false;
            this.hasTemperature = false;
            this.hasAltimeter = false;
            // Setting the distance back to the threshold ensures the first point of an empty track
            // is kept, since no distance is measured for it.
            this.distanceThreshold[0] = TRACK_THRESHOLD;
            this.currentTrack.setStartOffset(this.trackCounter++);
            this.currentTrack.setGpxPath(this.context.getUri().toString());
            if (this.keepRecording) {
                this.currentTrack.setVisible(true);
            }
        } else if (localName.equals("trkseg") || localName.equals("rteseg")) {
            // From the second segment on, when altitude was seen, the last location is added again
            // with altitude -1000 before the new segment's points.
            if (this.currentTrack != null && this.currentTrack.size2() > 0 && this.hasAltitude) {
                this.currentLocation.setAltitude(-1000);
                this.currentTrack.addPoint(this.currentLocation, true);
            }
        } else if (localName.equals("trkpt") || localName.equals("rtept")) {
            final float latdouble = Float.parseFloat(atts.getValue("lat"));
            final float londouble = Float.parseFloat(atts.getValue("lon"));
            // Distance is measured only against an existing last point, and the result is read
            // from element 0 of distanceThreshold.
            if (this.currentTrack.size2() > 0) {
                final double lastlatdouble = this.currentTrack.getLatitude(this.currentTrack.size2() - 1);
                final double lastlondouble = this.currentTrack.getLongitude(this.currentTrack.size2() - 1);
                UnitConversion.vincentyInverseChecked(latdouble, londouble, lastlatdouble, lastlondouble, this.distanceThreshold);
            }
            // A close point sets state -1; its end tag then skips adding it and resets the state.
            if (this.distanceThreshold[0] < TRACK_THRESHOLD) {
                // distance is below a threshold - skip this guy
                this.state = -1;
            } else {
                // The shared location object is reset and refilled for each kept point, so nothing
                // from the previous point carries over.
                this.currentLocation.reset();
                this.currentLocation.setProvider("load GPX");
                this.currentLocation.setLatitude(latdouble);
                this.currentLocation.setLongitude(londouble);
                this.state = 0;
            }
        } else if (localName.equals("wpt")) {
            this.currentLocation.reset();
            this.currentLocation.setProvider("load GPX");
            final float latdouble = Float.parseFloat(atts.getValue("lat"));
            final float londouble = Float.parseFloat(atts.getValue("lon"));
            this.currentWaypoint = new Waypoint(-2);
            this.currentWaypoint.setLocation(new BasicLocation(latdouble, londouble));
        } else {
            // lookup additional elements of interest
            if (localName.equals("time")) {
                this.state = 1;
                this.textBuffer.setLength(0);
            } else if (localName.equals("ele")) {
                this.state = 2;
                this.textBuffer.setLength(0);
            } else if (qName.equals("mytrails:speed")) {
                this.state = 10;
                this.textBuffer.setLength(0);
            } else if (qName.equals("mytrails:version")) {
                this.state = 11;
                this.textBuffer.setLength(0);
            } else if (qName.equals("mytrails:rating")) {
                this.state = 12;
                this.textBuffer.setLength(0);
            } else if (qName.equals("mytrails:tags")) {
                this.state = 18;
                this.textBuffer.setLength(0);
            } else if (qName.equals("mytrails:baro")) {
                this.state = 13;
                this.textBuffer.setLength(0);
            } else if (qName.equals("mytrails:temp")) {
                this.state = 14;
                this.textBuffer.setLength(0);
            } else if (qName.equals("mytrails:ele_alt")) {
                this.state = 15;
                this.textBuffer.setLength(0);
            } else if (qName.equals("mytrails:community_id")) {
                this.state = 16;
                this.textBuffer.setLength(0);
            } else if (qName.equals("link")) {
                this.state = 17;
                this.textBuffer.setLength(0);
            } else if (localName.equals("hdop")) {
                this.state = 3;
                this.textBuffer.setLength(0);
            } else if (localName.equals("name")) {
                this.state = 4;
                this.textBuffer.setLength(0);
            } else if (localName.equals("desc")) {
                this.state = 5;
                this.textBuffer.setLength(0);
            } else if (localName.equals("number")) {
                this.state = 6;
                this.textBuffer.setLength(0);
            } else if (localName.equals("mytrails_color") || qName.equals("mytrails:color")) {
                this.state = 7;
                this.textBuffer.setLength(0);
            } else if (localName.equals("mytrails_pause") || qName.equals("mytrails:pause")) {
                this.state = 8;
                this.textBuffer.setLength(0);
            } else if (localName.equals("mytrails_recording_time") || qName.equals("mytrails:recording_time")) {
                this.state = 9;
                this.textBuffer.setLength(0);
            } else if ((localName.equals("mytrails_directions") || qName.equals("mytrails:directions")) && this.currentTrack != null) {
                this.currentTrack.setDirections(true);
            }
        }
    }

    /**
     * Each handler parses one document and records a gpx_import analytics event when it is
     * created.
     */
    GpxHandler(final TrackManager owner, final DocumentFile context, final int onlyTrackNum, final TrackReadOnly intoTrack, final boolean keepRecording) {
        super();

        this.owner = owner;
        this.context = context;
        this.onlyTrackNum = onlyTrackNum;
        this.intoTrack = intoTrack;
        this.keepRecording = keepRecording;
        Analytics.logEvent("gpx_import");
    }

    /**
     * Thrown only when intoTrack mode has loaded the wanted track, so the caller can tell an early
     * stop apart from a failure.
     */
    public class DoneLoadingException extends RuntimeException {
        DoneLoadingException(final String detailMessage) {
            super(detailMessage);
        }
    }
}
