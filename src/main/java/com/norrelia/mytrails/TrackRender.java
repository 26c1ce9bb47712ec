/*
 * Turns the points of one track into map-pixel geometry for drawing and for touch tests. render
 * projects the next track point and passes it to addVertex, which appends it as two shorts
 * relative to the current TrackSegment's starting pixel. addVertex opens a new segment at track
 * breaks or when the offset no longer fits a short, and places direction arrows into an int
 * buffer. When colors are on, each vertex has four bytes in a parallel color buffer whose index
 * nextColorPosition is advanced by putColor. Each TrackSegment later builds interleaved
 * triangle-strip data from its slice of the vertex buffer, and nearestPath scans the same slices
 * to find the closest touched vertex or edge. Points are added in track order, starting from index
 * 0 after construction or clear2.
 */
package com.norrelia.mytrails;

import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.MapPixel;
import com.norrelia.mytrails.model.TouchResult;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.Vector2D;
import com.norrelia.mytrails.track.TrackType;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MercatorProjection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Stores rendering-related data for a single track
 */
public class TrackRender {
    /**
     * Length of each arrow wing; addArrow multiplies it by the cosine and sine of the wing angle.
     */
    static int arrowLength = 20;

    /**
     * Compared with the squared distance from the last arrow, so 800 means roughly 28 units
     * between midway arrows. Any value above 0 enables those arrows, and any value of -1 or more
     * enables the arrows at segment starts and ends.
     */
    static int arrowThreshold = 800;
    /**
     * Number of vertices stored so far, which is also the index the next vertex is written at.
     */
    public int nextVertexPosition;
    /**
     * Index of the next RGBA entry in colorBuffer; render sets it to nextVertexPosition when it
     * fails.
     */
    public int nextColorPosition;

    /**
     * Two shorts per vertex, each an offset from the initialPixel of the segment holding it, so
     * vertex i sits at positions 2i and 2i+1.
     */
    public ShortBuffer vertexBuffer = null;

    /**
     * Number of arrows written so far, six ints each in arrowBuffer.
     */
    int nextArrowPosition;

    /**
     * Six ints per arrow: x and y of the first wing tip, of the arrow point and of the second wing
     * tip, each with the coordinate shifted into the upper 16 bits.
     */
    IntBuffer arrowBuffer = null;

    /**
     * Four bytes (r, g, b, a) per vertex, indexed like the vertices; null while colors are off.
     */
    public ByteBuffer colorBuffer = null;
    /**
     * Segments in track order; the last entry is currentSegment.
     */
    ArrayList<TrackSegment> segments = new ArrayList<TrackSegment>();

    /**
     * Object responsible for generating/storing and rendering one continuous segment of the track.
     * This is a class depending on external classes (i.e. cannot be static)
     */
    public class TrackSegment {
        /**
         * Index of the segment's first vertex in vertexBuffer, inclusive.
         */
        int firstVertexPosition;
        /**
         * Once closed, holds the exclusive end, so the segment covers firstVertexPosition up to
         * lastVertexPosition - 1.
         */
        int lastVertexPosition = -2;  // -2 means the segment is still open

        /**
         * Index of the first arrow written while this segment was current.
         */
        int firstArrowPosition;
        /**
         * Index of the segment's last arrow, inclusive; -2 while the segment is open.
         */
        int lastArrowPosition = -2;

        /**
         * Pixel of the first vertex; the vertices of the segment are stored relative to it
         */
        MapPixel initialPixel;

        /**
         * Position this segment had in the segments list when it was created.
         */
        int n;

        /**
         * Built strip data: the floats of verticeBuffer and the RGBA bytes share this one buffer.
         * It is null until build runs and again after release.
         */
        ByteBuffer colorBuffer = null;
        /**
         * Only tested for null; non-null makes putVertices add a color slot after each point.
         */
        ByteBuffer colorDuplicate;
        /**
         * Wider strip along the same centre line, built only when arrows and colors are both on,
         * with two floats per point.
         */
        FloatBuffer arrowBuffer = null;
        /**
         * Number of points in the main strip after build.
         */
        int arrowCount = 0;

        /**
         * Takes the current arrow count as the first arrow index and projects start to fix the
         * pixel that every vertex offset is measured from. It runs before startSegment adds the
         * segment to the list, so n becomes its index.
         */
        TrackSegment(int startVertex, BasicLocation start, MercatorProjection proj, int zoom, float yfactor) {
            firstVertexPosition = startVertex;
            firstArrowPosition = nextArrowPosition;
            initialPixel = proj.latLonToScaledPixel(start, zoom, yfactor);
            n = segments.size();
        }

        /**
         * Writes the two points, each followed by the color of the given vertex if any,
         * at position n of the buffer and returns the next free position
         */
        private int putVertices(Vector2D a, Vector2D b, int index, int n, FloatBuffer verticeBuffer) {

            verticeBuffer.put(n++, a.x);
            verticeBuffer.put(n++, a.y);

            // The color slot is the float-sized place after each x, y pair. Its four bytes go to
            // byte offset n * 4 of the shared buffer, copied from the given vertex in the track's
            // color buffer, and index -1 writes no color. Example: with n = 3 on entry, a lands at
            // floats 3 and 4 with color bytes 20 to 23, b at floats 6 and 7 with bytes 32 to 35,
            // and 9 is returned.
            if (index != -1 && colorDuplicate != null) {
                colorBuffer.put(n * 4, TrackRender.this.colorBuffer.get(index * 4));
                colorBuffer.put(n * 4 + 1, TrackRender.this.colorBuffer.get(index * 4 + 1));
                colorBuffer.put(n * 4 + 2, TrackRender.this.colorBuffer.get(index * 4 + 2));
                colorBuffer.put(n * 4 + 3, TrackRender.this.colorBuffer.get(index * 4 + 3));
                n++;
            }

            verticeBuffer.put(n++, b.x);
            verticeBuffer.put(n++, b.y);

            if (index != -1 && colorDuplicate != null) {
                colorBuffer.put(n * 4, TrackRender.this.colorBuffer.get(index * 4));
                colorBuffer.put(n * 4 + 1, TrackRender.this.colorBuffer.get(index * 4 + 1));
                colorBuffer.put(n * 4 + 2, TrackRender.this.colorBuffer.get(index * 4 + 2));
                colorBuffer.put(n * 4 + 3, TrackRender.this.colorBuffer.get(index * 4 + 3));
                n++;
            }

            return n;
        }

        /**
         * Drops the built buffers so the next build starts over; addVertex calls this after every
         * new vertex.
         */
        void release() {
            colorBuffer = null;
            arrowBuffer = null;
        }

        /**
         * Build a set of line segments drawable using the OpenGL GL_TRIANGLE_STRIP.
         *
         * @param lineWidth      width of the triangles
         * @param arrowEdgeWidth width of the triangle used as an arrow. 0 means no arrows
         */
        void build(float lineWidth, float arrowEdgeWidth) {
            // An open segment ends at the last vertex stored so far.
            int lastVPos = lastVertexPosition;
            if (lastVPos == -2) {
                lastVPos = nextVertexPosition;
            }

            // lastVPos is exclusive, so the segment has lastVPos - firstVertexPosition vertices.
            // Each vertex gives at most two strip points, and one spare pair is added: vertices 10
            // to 14 (lastVPos 15) give (15 - 10 + 1) * 2 = 12.
            int verticeLength = (lastVPos - firstVertexPosition + 1) * 2;
            /*

             1     2
             *-----*
             |\    |\
             | \   | \
             |  \  |  \
             |   \ |   \
             |    \|    \
             *-----*-----*
             l     x

             */

            int floatsPerVertex = 2;

            //Some duplicates for colors
            if (TrackRender.this.colorBuffer != null) {
                // The color slot takes one four-byte place holding the RGBA bytes.
                floatsPerVertex++;
            }

            // One direct buffer in native order, viewed as floats, so vertex floats and color
            // bytes interleave in the same memory; its size in bytes is points times slots per
            // point times 4.
            colorBuffer = ByteBuffer.allocateDirect(verticeLength * floatsPerVertex * 4);
            colorBuffer.order(ByteOrder.nativeOrder());
            FloatBuffer verticeBuffer = colorBuffer.asFloatBuffer();

            if (TrackRender.this.colorBuffer != null) {
                colorDuplicate = colorBuffer.duplicate();
            } else {
                colorDuplicate = null;
            }


            // The arrow strip has no color slots, so two floats per point suffice.
            if (arrowEdgeWidth != 0 && TrackRender.this.colorBuffer != null) {
                ByteBuffer abb = ByteBuffer.allocateDirect(verticeLength * 2 * 4);
                abb.order(ByteOrder.nativeOrder());
                arrowBuffer = abb.asFloatBuffer();
            }

            int arrowBufferPtr = 0;

            int n = 0;

            Vector2D a = new Vector2D(), b = new Vector2D(), c = new Vector2D();
            Vector2D la = new Vector2D(), lb = new Vector2D(), direction = new Vector2D(), normal = new Vector2D(), lnormal = new Vector2D(), diff = new Vector2D(), line = new Vector2D();

            // The first pair straddles the segment's first vertex, offset on each side along the
            // normal of the first edge by lineWidth.
            a.set(vertexBuffer.get(firstVertexPosition * 2), vertexBuffer.get(firstVertexPosition * 2 + 1));
            b.set(vertexBuffer.get(firstVertexPosition * 2 + 2), vertexBuffer.get(firstVertexPosition * 2 + 3));

            Vector2D.subtract(b, a, line);
            Vector2D.perpendicular(line, normal);
            normal.normalize();
            normal.scale(lineWidth);
            Vector2D.subtract(a, normal, la);
            Vector2D.add(a, normal, lb);

            n = putVertices(la, lb, firstVertexPosition, n, verticeBuffer);

            // The arrow strip uses the same normal, scaled again by arrowEdgeWidth.
            if (arrowBuffer != null) {
                normal.scale(arrowEdgeWidth);
                Vector2D.subtract(a, normal, la);
                Vector2D.add(a, normal, lb);

                arrowBufferPtr = putVertices(la, lb, -1, arrowBufferPtr, arrowBuffer);
            }

            // Covers the inner vertices; the first and last get square ends before and after the
            // loop. At the start of iteration i, b holds vertex i and a holds the last vertex that
            // produced a pair.
            for (int i = firstVertexPosition + 1; i < lastVPos - 1; i++) {
                Vector2D.subtract(b, a, line);
                float dist = line.lengthSquared();
                //Points closer than the line width are skipped
                if (dist < (lineWidth * lineWidth)) {
                    // b moves on while a stays, so a run of short steps becomes one longer edge.
                    b.set(vertexBuffer.get(i * 2 + 2), vertexBuffer.get(i * 2 + 3));
                    continue;
                }

                // c keeps the previous corner and a becomes the corner for this pair.
                c.copyFrom(a);
                a.copyFrom(b);
                //Skip runs of identical points
                while (true) {
                    // Reads vertex i+1 as the next point. The check on i stops the walk so no read
                    // goes past vertex lastVPos - 1.
                    b.set(vertexBuffer.get((i + 1) * 2), vertexBuffer.get((i + 1) * 2 + 1));
                    if (b.x != a.x || b.y != a.y) {
                        break;
                    }
                    i++;
                    if (i >= lastVPos - 1) {
                        break;
                    }
                }

                // line still holds the incoming edge from c to a, so normal is that edge's unit
                // normal.
                Vector2D.perpendicular(line, normal);
                normal.normalize();

                // direction becomes the normalized sum of the outgoing and incoming unit
                // directions, and lnormal, perpendicular to it, points along the corner's bisector
                // (the miter).
                Vector2D.subtract(b, a, diff);
                Vector2D.normalizeTo(diff, direction);
                Vector2D.subtract(a, c, diff);
                Vector2D.normalizeTo(diff, diff);
                Vector2D.add(direction, diff, direction);
                Vector2D.normalizeTo(direction, direction);
                Vector2D.perpendicular(direction, lnormal);

                // Divides lineWidth by the cosine between miter and edge normal so the strip keeps
                // its width through the corner. A straight run gives 1, so cur = lineWidth; a 90
                // degree turn gives about 0.707, so cur is about 1.41 times lineWidth. Sharper
                // turns are capped at 1.5 times lineWidth so the corner does not spike.
                float cur = Math.abs(lineWidth / lnormal.dot(normal));
                if (cur > 1.5f * lineWidth) {
                    cur = 1.5f * lineWidth;
                }
                Vector2D.scaleInto(cur, lnormal, lnormal);

                Vector2D.subtract(a, lnormal, la);
                Vector2D.add(a, lnormal, lb);
                // Colors come from vertex i. When identical points were skipped, i is the last of
                // them, whose position equals a.
                n = putVertices(la, lb, i, n, verticeBuffer);
                if (arrowBuffer != null) {
                    // The arrow strip reuses the miter direction, scaled by arrowEdgeWidth.
                    Vector2D.scaleInto(arrowEdgeWidth, lnormal, lnormal);

                    Vector2D.subtract(a, lnormal, la);
                    Vector2D.add(a, lnormal, lb);

                    arrowBufferPtr = putVertices(la, lb, -1, arrowBufferPtr, arrowBuffer);
                }
            }


            // The closing pair straddles the last vertex b, square to the final edge, and is
            // colored from vertex lastVPos - 1.
            Vector2D.subtract(b, a, line);
            Vector2D.perpendicular(line, normal);
            normal.normalize();
            normal.scale(lineWidth);
            Vector2D.subtract(b, normal, la);
            Vector2D.add(b, normal, lb);

            n = putVertices(la, lb, lastVPos - 1, n, verticeBuffer);

            if (arrowBuffer != null) {
                normal.scale(arrowEdgeWidth);
                Vector2D.subtract(b, normal, la);
                Vector2D.add(b, normal, lb);
                putVertices(la, lb, -1, arrowBufferPtr, arrowBuffer);
            }

            // n counts floats, so dividing by the floats per point gives the point count: 10
            // points with colors make n = 30 and store 10.
            arrowCount = n / floatsPerVertex;
        }

        @Override
        public String toString() {
            return "TrackSegment{" +
                    "firstVertexPosition=" + firstVertexPosition +
                    ", lastVertexPosition=" + lastVertexPosition +
                    ", firstArrowPosition=" + firstArrowPosition +
                    ", lastArrowPosition=" + lastArrowPosition +
                    ", initialPixel=" + initialPixel +
                    ", n=" + n +
                    "}\n";
        }
    }

    /**
     * Copied into every TouchResult that nearestPath creates.
     */
    int trackId;

    public TrackRender(int trackId) {
        this.trackId = trackId;
    }

    //Used when placing the direction arrows
    private boolean startOfSegment = true;
    /**
     * Position of the last arrow placed, in the same segment-relative units as the vertices;
     * addVertex measures the spacing of midway arrows from it.
     */
    private int lastArrowX = 0;
    private int lastArrowY = 0;

    /**
     * Segment that new vertices go into; null until the first addVertex and after clear2.
     */
    private TrackSegment currentSegment;

    /**
     * Adds an arrow pointing from an earlier point x, y toward the newest vertex lx, ly. Mode 0
     * places it at the segment start, mode 1 at the newest vertex, and mode 2 midway back toward
     * the earlier point.
     */
    private void addArrow(final int mode) {
        short lx = vertexBuffer.get(nextVertexPosition * 2 - 2);
        short ly = vertexBuffer.get(nextVertexPosition * 2 - 1);
        short x;
        short y;
        int i;

        // A start arrow takes its direction from the segment's first vertex. If the newest vertex
        // is still within 5 units of it on both axes, no arrow is added and startOfSegment stays
        // true, so the next vertex tries again.
        if (startOfSegment && mode == 0) {
            x = vertexBuffer.get(currentSegment.firstVertexPosition * 2);
            y = vertexBuffer.get(currentSegment.firstVertexPosition * 2 + 1);
            if (Math.abs(x - lx) < 5 && Math.abs(y - ly) < 5) {
                return;
            }
            i = 1;
        } else {
            // Walks back from the second-newest vertex until one lies at least 5 units away on
            // some axis, and gives up without an arrow once the walk would leave the current
            // segment. i ends as the number of steps back from nextVertexPosition, so i = 2 is the
            // vertex just before the newest.
            i = 1;
            do {
                i++;
                if (i > nextVertexPosition || nextVertexPosition - i < currentSegment.firstVertexPosition) {
                    return;
                }
                x = vertexBuffer.get((nextVertexPosition - i) * 2);
                y = vertexBuffer.get((nextVertexPosition - i) * 2 + 1);
            } while (Math.abs(x - lx) < 5 && Math.abs(y - ly) < 5);
        }


        // Angle of the direction from x, y toward the newest vertex.
        float radians = (float) Math.atan2(ly - y, lx - x);

        //Position the arrow accordingly
        switch (mode) {
            case 0:
                lastArrowX = x;
                lastArrowY = y;
                break;
            case 1:
                lastArrowX = lx;
                lastArrowY = ly;
                break;
            // With i = 2 the two points are neighbours, so the midpoint is used. Otherwise a
            // stored vertex halfway back is used: with N = nextVertexPosition and i = 5, the
            // earlier point is vertex N - 5 and the arrow sits at vertex N - 2.
            case 2:
                if (i == 2) {
                    lastArrowX = (x + lx) / 2;
                    lastArrowY = (y + ly) / 2;
                } else {
                    lastArrowX = vertexBuffer.get((nextVertexPosition - i / 2) * 2);
                    lastArrowY = vertexBuffer.get((nextVertexPosition - i / 2) * 2 + 1);
                }
                break;
        }

        // Grows when at most one arrow slot is left. The first buffer holds 100 arrows, later ones
        // 1.5 times the current count, with the old contents copied. Example: at 99 arrows in a
        // 600-int buffer, 600 <= 600, so a buffer for 148 arrows is made.
        if (arrowBuffer == null || arrowBuffer.capacity() <= nextArrowPosition * 6 + 6) {
            synchronized (this) {
                ByteBuffer bb1 = ByteBuffer.allocateDirect(((arrowBuffer == null) ? 100 : nextArrowPosition * 3 / 2) * 6 * 4);
                bb1.order(ByteOrder.nativeOrder());
                IntBuffer abuffer = bb1.asIntBuffer();
                if (arrowBuffer != null) {
                    arrowBuffer.rewind();
                    abuffer.put(arrowBuffer);
                }
                arrowBuffer = abuffer;
            }
        }
        // Writes a wing tip at radians minus 135 degrees, the point at the arrow position, and a
        // wing tip at radians plus 135 degrees. Each position is shifted into the upper 16 bits,
        // and the wing offset of up to arrowLength is added unshifted.
        arrowBuffer.put(nextArrowPosition * 6, (lastArrowX << 16) + MapRenderer.roundToInt(arrowLength * Math.cos(radians - (float) Math.PI * .75f)));
        arrowBuffer.put(nextArrowPosition * 6 + 1, (lastArrowY << 16) + MapRenderer.roundToInt(arrowLength * Math.sin(radians - (float) Math.PI * .75f)));
        arrowBuffer.put(nextArrowPosition * 6 + 2, (lastArrowX << 16));
        arrowBuffer.put(nextArrowPosition * 6 + 3, (lastArrowY << 16));
        arrowBuffer.put(nextArrowPosition * 6 + 4, ((lastArrowX << 16) + MapRenderer.roundToInt(arrowLength * Math.cos(radians + (float) Math.PI * .75f))));
        arrowBuffer.put(nextArrowPosition * 6 + 5, ((lastArrowY << 16) + MapRenderer.roundToInt(arrowLength * Math.sin(radians + (float) Math.PI * .75f))));

        nextArrowPosition++;

        // Only a placed start arrow clears the flag.
        if (mode == 0 && startOfSegment) {
            startOfSegment = false;
        }
    }

    /**
     * Closes the current segment at the present vertex count, dropping it from the list if it got
     * no vertices, then opens a new one. With endPreviousSegment the new segment starts one vertex
     * later, so the break vertex about to be written belongs to neither range.
     */
    private void startSegment(final BasicLocation initial, boolean endPreviousSegment, MercatorProjection proj, int zoom, float yfactor) {
        if (currentSegment != null) {
            currentSegment.lastVertexPosition = nextVertexPosition;
            currentSegment.lastArrowPosition = nextArrowPosition - 1;
            //This is a segment without any points in it
            if (currentSegment.lastVertexPosition <= currentSegment.firstVertexPosition) {
                // The current segment is always the last list entry, so this removes it.
                segments.remove(segments.size() - 1);
            }
        }
        currentSegment = new TrackSegment(nextVertexPosition + (endPreviousSegment ? 1 : 0), initial, proj, zoom, yfactor);
        segments.add(currentSegment);
    }

    /**
     * Ensure the points buffer is large enough to fit count coordinates
     */
    private synchronized void ensureVertexCapacity(int count, boolean showColors) {
        // Capacity counts shorts, two per vertex. The new buffer holds exactly count vertices and
        // keeps the old ones.
        if (vertexBuffer == null || vertexBuffer.capacity() < count * 2) {
            ByteBuffer bb = ByteBuffer.allocateDirect(2 * count * 2);
            bb.order(ByteOrder.nativeOrder());
            ShortBuffer buf = bb.asShortBuffer();
            if (vertexBuffer != null) {
                vertexBuffer.rewind();
                buf.put(vertexBuffer);
            }
            vertexBuffer = buf;
        }
        // Color buffers
        if (colorBuffer != null || showColors) {
            // Makes a new color buffer of count * 4 bytes whenever colors exist or are requested,
            // copying the old entries even if the size already suffices.
            ByteBuffer bb = ByteBuffer.allocateDirect(count * 4);
            if (bb != null && colorBuffer != null) {
                colorBuffer.rewind();
                bb.put(colorBuffer);
            }
            colorBuffer = bb;
        }

    }

    /**
     * Appends track point nextVertexPosition: it projects the point, stores it through addVertex,
     * and lets the track type color it when colors are on. Each call handles one point, so calls
     * must follow track order.
     */
    public void render(Track track, TrackType trackType, MercatorProjection projection, int zoom, float yfactor) {
        try {
            MapPixel point = projection.latLonToScaledPixel(track.getPoint(nextVertexPosition), zoom, yfactor);

            addVertex(point.x, point.y, track, projection, zoom, yfactor);
            if (colorBuffer != null) {
                trackType.colorSegment(track, this);
            }
        } catch (Exception e) {
            // On any failure, the error is logged and the color index is set to the vertex count,
            // so later colors line up with later vertices.
            Logger.errorWithThrowable("MyTrails", "TrackRender: ", e);
            nextColorPosition = nextVertexPosition;
        }
    }

    /**
     * Resets counters, segments and arrow state but keeps the allocated buffers. clear only resets
     * positions and limits, and later writes overwrite the old contents.
     */
    public synchronized void clear2() {
        if(vertexBuffer!=null)
            vertexBuffer.clear();
        if(colorBuffer!=null)
            colorBuffer.clear();
        if(arrowBuffer!=null)
            arrowBuffer.clear();
        segments.clear();
        currentSegment = null;

        nextVertexPosition = 0;
        nextColorPosition = 0;
        nextArrowPosition = 0;

        startOfSegment = true;
        lastArrowX = 0;
        lastArrowY = 0;
    }

    /**
     * Clear the color buffer and update the color array used for rendering
     */
    void clearColors() {
        if (colorBuffer != null) {
            colorBuffer.clear();
        }
        nextColorPosition = 0;
        // Built segment buffers hold copied colors, so they are dropped to be rebuilt.
        releaseSegments();
    }

    /**
     * Release the built buffers of all segments
     */
    void releaseSegments() {
        for (TrackSegment s : segments) {
            s.release();
        }
    }

    public void deleteColors() {
        Logger.debug("MyTrails", "TrackRender: deleteColor");
        // With colorBuffer null, render stops calling colorSegment and build omits color slots,
        // until ensureCapacity is asked for colors again.
        colorBuffer = null;
        nextColorPosition = 0;
        releaseSegments();
    }


    /**
     * Ensure that the buffers used for data storage are large enough to store count points
     *
     * @param count      the number of points required for this track
     * @param extraSpace has no effect on the allocated size
     */
    public void ensureCapacity(int count, boolean showColors, boolean extraSpace) {
        // Reallocates only when fewer than count vertices fit, or when colors are wanted but
        // missing; capacity / 2 converts shorts to vertices.
        if (vertexBuffer == null || vertexBuffer.capacity() / 2 < count
                || colorBuffer == null && showColors) {
            ensureVertexCapacity(count * (extraSpace ? 1 : 1), showColors);
        }
    }

    /**
     * colorBuffer must already exist and be large enough for index nextColorPosition.
     */
    public void putColor(byte r, byte g, byte b, byte a) {
        colorBuffer.put(nextColorPosition * 4, r);
        colorBuffer.put(nextColorPosition * 4 + 1, g);
        colorBuffer.put(nextColorPosition * 4 + 2, b);
        colorBuffer.put(nextColorPosition * 4 + 3, a);

        nextColorPosition++;
    }

    /**
     * This method should be called in the right order!
     */
    public void addVertex(int x, int y, Track track, MercatorProjection projection, int zoom, float yfactor) {
        //start a new segment
        if (currentSegment == null) {
            // The first vertex opens a segment anchored at its own projected pixel.
            startSegment(track.getPoint(nextVertexPosition), false, projection, zoom, yfactor);
            startOfSegment = true;
        }
        //Start a new segment if we have had a break
        if (nextVertexPosition != 0 && track.isBreak(nextVertexPosition)) {
            // The closing segment gets an end arrow at its last stored vertex. A new segment is
            // opened at the following point only if the track has one.
            if (arrowThreshold >= -1) {
                addArrow(1);
            }
            if(nextVertexPosition + 1 < track.size2() ) {
                startSegment(track.getPoint(nextVertexPosition + 1), true, projection, zoom, yfactor);
                startOfSegment = true;
            }
        }

        // Offsets beyond the short range start a new segment. Example: with initialPixel.x 1000
        // and x 40000, the offset 39000 does not fit, so a segment is anchored at this point and
        // the vertex is stored as 0, 0.
        x = x - currentSegment.initialPixel.x;
        y = y - currentSegment.initialPixel.y;
        if (Math.abs(x) > Short.MAX_VALUE || Math.abs(y) > Short.MAX_VALUE) {
            startSegment(track.getPoint(nextVertexPosition), false, projection, zoom, yfactor);
            x = 0;
            y = 0;
        }
        vertexBuffer.put(nextVertexPosition * 2, (short) x);
        vertexBuffer.put(nextVertexPosition * 2 + 1, (short) y);

        //The buffers built for the segment are outdated now
        currentSegment.release();

        nextVertexPosition++;


        // A start arrow is attempted after every vertex until addArrow manages to place one.
        if (arrowThreshold >= -1 && startOfSegment) {
            addArrow(0);
        }

        // Squared distance from the last arrow, in vertex units: steps of 20 and 21 give 841 >
        // 800, so a midway arrow is added.
        if (arrowThreshold > 0 && (x - lastArrowX) * (x - lastArrowX) + (y - lastArrowY) * (y - lastArrowY) > arrowThreshold) {
            addArrow(2);
        }

        // A read-only track is complete once its last point is stored, so it gets a closing arrow.
        if (arrowThreshold >= -1 && nextVertexPosition == track.size2() && track instanceof TrackReadOnly) {
            addArrow(1);
        }
    }

    /**
     * Finds the stored vertex or edge nearest to lon, lat (in the same scaled pixels as
     * initialPixel) within radius1, and returns null when nothing is hit. Hits go into a TreeMap
     * keyed by distance, so the first key is the nearest; an equal distance is bumped up by one so
     * both hits are kept.
     */
    TouchResult nearestPath(int lon, int lat, int radius1, boolean select) {
        TreeMap<Integer, TouchResult> max = null;
        //Do individual point collision
        for (TrackSegment s : segments) {
            // Segments whose anchor lies a short range or more away on either axis are skipped.
            if (Math.abs(s.initialPixel.x - lon) >= Short.MAX_VALUE || Math.abs(s.initialPixel.y - lat) >= Short.MAX_VALUE) {
                continue;
            }


            int lastVPos = s.lastVertexPosition;
            if (lastVPos == -2) {
                lastVPos = nextVertexPosition;
            }
            // Integer.MAX_VALUE marks that no previous vertex of this segment has been seen yet.
            int previousx = Integer.MAX_VALUE;
            int previousy = Integer.MAX_VALUE;
            int ptravel;
            for (int i = s.firstVertexPosition; i < lastVPos; i++) {

                int relx = lon - (s.initialPixel.x + vertexBuffer.get(i * 2));
                int rely = lat - (s.initialPixel.y + vertexBuffer.get(i * 2 + 1));
                boolean collision = false;
                // The point test uses a square of half-side radius1. For example, radius1 10 with
                // offsets 7 and -9 is a hit, stored at distance sqrt(130), truncated to 11, with
                // fraction 0.
                if(Math.abs(relx) < radius1 && Math.abs(rely) < radius1){
                    collision = true;
                    if (max == null) {
                        max = new TreeMap<Integer, TouchResult>();
                    }
                    ptravel = (int) Math.sqrt(relx * relx + rely * rely) ;
                    while (max.containsKey(ptravel)) {
                        ptravel++;
                    }
                    TouchResult r = new TouchResult(trackId, i, ptravel, 0);
                    max.put(ptravel, r);
                }


                //Check the line between the previous point and this one
                if ((previousx != Integer.MAX_VALUE) && (!collision || select) && (Math.abs(relx - previousx) > radius1 || Math.abs(rely - previousy) > radius1)) {

                    // Edges are tested only when this vertex was not hit (or select is set) and
                    // its neighbour is more than radius1 away on some axis.
                    Vector2D c = new Vector2D(previousx, previousy);
                    Vector2D b = new Vector2D(relx, rely);
                    Vector2D prevToTouch = new Vector2D(-previousx, -previousy);
                    Vector2D ai = new Vector2D();
                    Vector2D bi = new Vector2D();
                    Vector2D prevToThis = new Vector2D();

                    // Both vectors are built from the offsets with their signs flipped, which
                    // leaves the projection and the dot product unchanged. bi, the part of
                    // prevToTouch that is not along the edge, gives the touch point's distance
                    // from the edge's line.
                    Vector2D.subtract(b, c, prevToThis);
                    Vector2D.project(prevToTouch, prevToThis, ai);
                    Vector2D.subtract(prevToTouch, ai, bi);

                    // Collide between points
                    if (bi.length() < radius1) {
                        // dot / length locates the nearest point along the edge; strictly between
                        // 0 and 1 it lies between the two vertices. The result names the previous
                        // vertex i - 1 with that fraction: dot 30 and length 100 give 0.3.
                        float dot = ai.dot(prevToThis);
                        float length = prevToThis.lengthSquared();
                        //Check that it is on the line
                        if (dot > 0 && dot < length) {
                            if (max == null) {
                                max = new TreeMap<Integer, TouchResult>();
                            }

                            ptravel = (int) bi.length();
                            while (max.containsKey(ptravel)) {
                                ptravel++;
                            }

                            TouchResult r = new TouchResult(trackId, i - 1, ptravel, dot / length);
                            max.put(ptravel, r);
                        }

                    }
                }
                previousx = relx;
                previousy = rely;
            }
        }
        if (max != null) {
            // The smallest key is the nearest hit across all segments.
            return max.get(max.firstKey());
        }
        return null;
    }


    @Override
    public String toString() {
        // Lists the counters, the buffer capacities (-1 when there is no color buffer) and every
        // segment.
        return "TrackRender{" +
                "nextColorPosition=" + nextColorPosition +
                ", nextVertexPosition=" + nextVertexPosition +
                ", colorBuffer capacity=" + (colorBuffer == null ? -1 : colorBuffer.capacity()) +
                ", vertexBuffer capacity=" + vertexBuffer.capacity() +
                ", nextArrowPosition=" + nextArrowPosition +
                ", trackId=" + trackId +
                ", trackSegments=" + segments +
                '}' +
                "\n";
    }
}
