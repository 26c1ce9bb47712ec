/*
 * Reads 256-pixel map tiles out of one local file in the FLATPACK1 container format. loadParams
 * opens a FlatPackReader for the configured file, and loadTileData checks the zoom range and then
 * hands each request to that reader. The reader's constructor parses the file: the magic, a base
 * data offset, and a directory of NUL-terminated id/offset pairs that lead to a header block, one
 * description block per level and, when loading fully, the start of each level's tile index. While
 * parsing level blocks it widens the loader's minZoom and maxZoom and sets defaultCenter. readTile
 * later scans one level's index by tile name and decodes the matching image bytes into a pooled
 * bitmap.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.graphics.BitmapFactory;

import com.norrelia.mytrails.model.MapPixel;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MercatorProjection;
import com.norrelia.mytrails.util.PoolableBitmap;
import com.norrelia.mytrails.util.PoolableBitmapOptions;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class AqmLoader extends LocalLoader {
    /**
     * Reader for the file currently in use; loadParams replaces it only when the configured file
     * changes.
     */
    FlatPackReader flatPack;

    @Override
    public int loadTileData(TileKey key, PoolableBitmap bitmap) {
        // Zoom levels outside the range gathered from the pack's level blocks return 1 without
        // touching the file.
        if (key.zoom > maxZoom || key.zoom < minZoom)
            return 1;
        return flatPack.readTile(key, bitmap);
    }

    @Override
    public void loadParams(ContentValues loadParams) {
        super.loadParams(loadParams);
        try {
            // Substituting an empty path keeps equals() and the reader constructor from receiving
            // null.
            if (file == null)
                file = new File("");
            // Reopening only on a new path lets repeated loadParams calls with the same file keep
            // the open handle and the parsed levels.
            if (flatPack == null || !file.equals(flatPack.sourceFile)) {
                // The new reader is built before the old one is closed, so if construction throws,
                // flatPack still refers to the previous reader and its file stays open.
                FlatPackReader previous = flatPack;
                flatPack = new FlatPackReader(file, true);
                if (previous != null)
                    previous.file.close();
            }
        } catch (Throwable t) {
            Logger.error("MyTrails", "AqmLoader: Exception when creating FlatPack", t);
            // On any failure the loader is flagged invalid and flatPack is left as it was before
            // this call.
            invalid = true;
            showInvalidMessage();
        }
    }

    public FlatPackReader openFlatPack(File file) throws IOException {
        return new FlatPackReader(file, false);
    }

    /**
     * Inner class, so parsing writes straight into the enclosing loader's minZoom, maxZoom and
     * defaultCenter.
     */
    public class FlatPackReader {
        File sourceFile = null;
        RandomAccessFile file = null;
        /**
         * Absolute position of the header block: its directory offset plus dataOffset.
         */
        long headerOffset;
        /**
         * Base that every offset in the directory and in tile index entries is added to.
         */
        long dataOffset;
        Level[] levels = new Level[20];
        String packName;
        String packDate;

        public FlatPackReader(File file, boolean load) throws IOException {
            sourceFile = file;
            // Opened before the try, so a file that cannot be opened throws before there is
            // anything to close.
            this.file = new RandomAccessFile(file, "r");
            // Set only after the last parsing step; the finally block closes the file if anything
            // before it threw, and on success the open handle stays with the reader.
            boolean parsed = false;
            try {
            byte[] buffer = new byte[9];
            this.file.read(buffer);
            if (!"FLATPACK1".equals(new String(buffer)))
                throw new IOException("Flatpack header mismatch");

            StringBuilder builder = new StringBuilder();
            byte b;
            // Every field is a NUL-terminated ASCII string; readByte throws EOFException at end of
            // file, so an unterminated field aborts parsing.
            while ((b = this.file.readByte()) != 0)
                builder.append((char) b);
            // The stored number counts from the byte just after its terminator. For example, after
            // the 9-byte magic, "120" plus NUL fills bytes 9 to 12, the pointer is at 13, and
            // dataOffset becomes 133.
            dataOffset = Long.parseLong(builder.toString()) + this.file.getFilePointer();
            builder.setLength(0);
            while ((b = this.file.readByte()) != 0)
                builder.append((char) b);
            // The value is unused, but it must be a valid number
            Integer.parseInt(builder.toString());

            ArrayList<Level> levels = new ArrayList<Level>();
            int i = 0;
            // Reads id/offset pairs until "#END", or until the first "@LEVEL" when not loading.
            // Ids it does not know are skipped.
            while (true) {
                builder.setLength(0);
                while ((b = this.file.readByte()) != 0)
                    builder.append((char) b);
                String id = builder.toString();
                builder.setLength(0);
                while ((b = this.file.readByte()) != 0)
                    builder.append((char) b);
                // The offset is parsed for every entry, so "@LEVEL" and "#END" also need a numeric
                // second field.
                long offset = Long.parseLong(builder.toString());
                if ("V2LEVEL".equals(id))
                    levels.add(new Level(offset + dataOffset));
                else if ("V2HEADER".equals(id))
                    headerOffset = offset + dataOffset;
                else if ("@LEVEL".equals(id)) {
                    // The tile index follows each "@LEVEL" marker inline. Its entries are
                    // name/offset pairs that the loop above skips as unknown ids until the next
                    // marker. Markers are matched in order to the V2LEVEL entries, so each V2LEVEL
                    // must come before its marker; otherwise get(i) throws.
                    if (load) {
                        levels.get(i).dataPosition = this.file.getFilePointer();
                        i++;
                    } else
                        break;
                } else if ("#END".equals(id))
                    break;
            }

            // Header values are read from a fixed column 13 rather than through parseValue, so a
            // "name" or "date" line shorter than 13 characters throws.
            String[] headerBlock = readBlock(headerOffset);
            for (String line : headerBlock)
                if (line.startsWith("name"))
                    packName = line.substring(13);
                else if (line.startsWith("date"))
                    packDate = line.substring(13);

            // Tracks the highest zoom seen so far, so defaultCenter ends up at the centre of the
            // most detailed level.
            byte maxLevelZoom = 0;
            for (Level level : levels) {
                String[] levelBlock = readBlock(level.descriptionOffset);
                for (String line : levelBlock)
                    if (line.startsWith("id")) {
                        // parseValue returns null when a line has no '=', and the parse then
                        // throws NumberFormatException, which aborts the constructor.
                        level.zoom = Byte.parseByte(parseValue(line));
                        minZoom = Math.min(minZoom, level.zoom);
                        maxZoom = Math.max(maxZoom, level.zoom);
                    } else if (line.startsWith("tsize", 1)) {
                        int tsize = Integer.parseInt(parseValue(line));
                        if (tsize != 256)
                            throw new IOException("Incorrect tile size: " + tsize);
                    } else if (line.startsWith("xtmin"))
                        level.xMin = Integer.parseInt(parseValue(line));
                    else if (line.startsWith("xtmax"))
                        level.xMax = Integer.parseInt(parseValue(line));
                    else if (line.startsWith("ytmin"))
                        level.yMin = MercatorProjection.tilesPerAxis(level.zoom) - Integer.parseInt(parseValue(line));
                    else if (line.startsWith("ytmax"))
                        level.yMax = MercatorProjection.tilesPerAxis(level.zoom) - Integer.parseInt(parseValue(line));
                    else if (line.startsWith("name"))
                        level.levelName = parseValue(line);

                // A later level with the same zoom replaces an earlier one.
                this.levels[level.zoom] = level;
                if (level.zoom > maxLevelZoom) {
                    // Multiplying the sum of the tile bounds by 128 gives the pixel at the middle
                    // of the range. For example, xMin 10 and xMax 12 give 2816, which is tile 11
                    // times 256.
                    defaultCenter = projection.pixelToLatLon(new MapPixel((level.xMin + level.xMax) * 128, (level.yMin + level.yMax) * 128), level.zoom);
                    Logger.debug("MyTrails", "AqmLoader: FlatPack " + level.zoom + " - " + defaultCenter);
                    maxLevelZoom = level.zoom;
                }
                Logger.debug("MyTrails", "AqmLoader: " + level.toString());
            }
            parsed = true;
            } finally {
                if (!parsed)
                    this.file.close();
            }
        }

        /**
         * Returns the trimmed text after the first '=', or null if the line has none.
         */
        private String parseValue(String line) {
            String ret = null;
            int index = line.indexOf('=');
            if (index != -1)
                ret = line.substring(index + 1).trim();
            return ret;
        }

        /**
         * A block is a NUL-terminated decimal byte count followed by that many bytes of
         * newline-separated text, decoded with the platform default charset.
         */
        private String[] readBlock(long offset) throws IOException {
            StringBuilder builder = new StringBuilder();
            file.seek(offset);
            byte b;
            while ((b = file.readByte()) != 0)
                builder.append((char) b);
            int size = Integer.parseInt(builder.toString());
            checkSize(size);
            byte[] content = new byte[size];
            file.read(content);
            return new String(content).split("\n");
        }

        private void checkSize(int size) throws IOException {
            // The size must fit in the bytes left after the count field. For example, with a
            // length of 1000 and the pointer at 900, a size of 150 is rejected.
            if (size < 0 || size > file.length() - file.getFilePointer())
                throw new IOException("Invalid block size: " + size);
        }

        public int readTile(TileKey key, PoolableBitmap bitmap) {
            Level level = levels[key.zoom];
            // Tile names store y counted from the bottom, so the requested y is flipped the same
            // way as ytmin and ytmax at parse time.
            String requestedFile = key.x + "_" + (MercatorProjection.tilesPerAxis(key.zoom) - key.y);
            Logger.debug("MyTrails", "AqmLoader: Looking for tile: " + requestedFile + " - zoom: " + key.zoom);
            if (level == null)
                return 1;
            try {
                // Starts at the index position recorded for this level's "@LEVEL" marker and scans
                // entries one by one.
                file.seek(level.dataPosition);
                byte b;
                StringBuilder builder = new StringBuilder();
                while (true) {
                    builder.setLength(0);
                    while ((b = file.readByte()) != 0)
                        builder.append((char) b);

                    String name = builder.toString();
                    if (name.equals(requestedFile)) {
                        builder.setLength(0);
                        while ((b = file.readByte()) != 0)
                            builder.append((char) b);
                        // The entry's offset is relative to dataOffset, and the image record there
                        // is again a NUL-terminated size followed by raw bytes.
                        long dataOffset = Long.parseLong(builder.toString());
                        file.seek(dataOffset + FlatPackReader.this.dataOffset);
                        builder.setLength(0);
                        while ((b = file.readByte()) != 0)
                            builder.append((char) b);
                        int dataSize = Integer.parseInt(builder.toString());
                        checkSize(dataSize);
                        byte[] imgData = new byte[dataSize];
                        file.read(imgData);
                        // The decode options are borrowed from a pool shared through TileLoader
                        // and handed back after decoding.
                        final PoolableBitmapOptions options = TileLoader.bufferPool.acquire();
                        // inBitmap lets the decoder reuse the caller's existing bitmap memory; the
                        // decoded result replaces bitmap.bitmap, including when it is null.
                        options.setInBitmap(bitmap.bitmap);
                        bitmap.bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
                        TileLoader.bufferPool.release(options);
                        if (bitmap.bitmap != null) {
                            return 0;
                        } else {
                            Logger.warning("MyTrails", "AqmLoader: Couldn't load image");
                            return 1;
                        }
                    } else if ("@LEVEL".equals(name))
                        return 1;

                    // Skip the offset of a tile that doesn't match
                    do {
                    } while (file.readByte() != 0);
                }
            } catch (Throwable t) {
                // Any I/O or parse error is logged, and the method falls through to the not-found
                // result.
                Logger.error("MyTrails", "AqmLoader: Trying to read AQM", t);
            }
            return 1;
        }

        public class Level {
            /**
             * Absolute position of this level's description block.
             */
            long descriptionOffset;
            long dataPosition = -1;
            byte zoom;
            String levelName;
            /**
             * Tile index bounds; the y values are already flipped to count from the top.
             */
            int xMin;
            int yMin;
            int xMax;
            int yMax;

            public Level(long descriptionOffset) {
                this.descriptionOffset = descriptionOffset;
            }

            @Override
            public String toString() {
                return "Level{" +
                        "descriptionOffset=" + descriptionOffset +
                        ", zoom=" + zoom +
                        ", name=" + levelName +
                        ", xmin=" + xMin +
                        ", xmax=" + xMax +
                        ", ymin=" + yMin +
                        ", ymax=" + yMax +
                        '}';
            }
        }
    }

}
