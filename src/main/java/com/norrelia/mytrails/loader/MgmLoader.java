/*
 * Reads offline tiles from pack files at <mgm_name>_<zoom>/<fileX>_<fileY>.mgm under the base
 * path. Each pack holds a grid of tilesPerFileX by tilesPerFileY tiles behind an index header.
 * loadParams builds the OfflineMap, sets the zoom range and clears open packs; for secure maps it
 * may verify online and sets the XOR key. loadTileData finds the pack through an access-ordered
 * cache of open MgmFile objects, then decodeTile seeks to the tile's bytes and decodes them into
 * the caller's bitmap. It returns 0 on success and 1 on any failure.
 */
package com.norrelia.mytrails.loader;

import android.content.ContentValues;
import android.graphics.BitmapFactory;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.manager.OfflineManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.OfflineMap;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MercatorProjection;
import com.norrelia.mytrails.util.PoolableBitmap;
import com.norrelia.mytrails.util.PoolableBitmapOptions;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads maps in MGM format
 * 
 * 	Tiles are grouped in packs and each tile is stored separately.  
 *  Optional simple encryption is also supported for secure maps.
 */
public class MgmLoader extends LocalLoader {

    /**
     * Shared placeholder with no file: tiles that are out of range or whose pack fails to open map
     * to it, and loadTileData returns 1 for them.
     */
    private static MgmFile emptyFile;

    OfflineMap map = null;
    /**
     * Zero until a secure map is loaded; after that it is taken from map.tokenHash().
     */
    byte xorKey = 0;

    /**
     * Static, so lowerCacheLimit on any instance shrinks the open-pack limit for all of them,
     * never below 5.
     */
    protected static int maxOpenFiles = 10;

    @SuppressWarnings("serial")
    public MgmLoader() {
        super();
        // Sized so maxOpenFiles entries fit under the 0.75 load factor: ceil(10 / 0.75) + 1 = 15
        // slots. The true flag orders entries by access, so the eldest entry is the least recently
        // used pack.
        int capacity = (int)Math.ceil(maxOpenFiles / 0.75) + 1; 
        fileCache = new LinkedHashMap<String, MgmFile>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, MgmFile> eldest) {
                // Adding an entry past the limit closes the eldest pack's file before dropping it;
                // with a limit of 10, the eleventh pack evicts the least recently used one.
                if (size() > maxOpenFiles) {
                	MgmFile eldestFile = eldest.getValue();
                	if (eldestFile != null)
                		eldestFile.close();
                     return true;
                }
                return false;
            }
        };
    }

    private final LinkedHashMap<String, MgmFile> fileCache;
    
    class MgmFile {

        RandomAccessFile file;
        File path;
        /**
         * Indexed [x][y] within the pack; a tile absent from the header keeps length 0 and reads
         * as missing.
         */
        int offsets[][] = null;
        int lengths[][] = null;
        int count;

        public MgmFile(File path) throws IOException {
        	this.path = path;
            file = new RandomAccessFile(path, "r");
        	offsets = new int[map.tilesPerFileX][map.tilesPerFileY];
        	lengths = new int[map.tilesPerFileX][map.tilesPerFileY];
        	try {
        		// The header is a two-byte count, then a table of six bytes per tile slot (x byte,
        		// y byte, four-byte end offset joined high word first), and data starts after the
        		// full table. Each entry's end is the next tile's start. Example with 4 tiles per
        		// pack: data starts at 2 + 24 = 26, so a first entry ending at 100 gives offset 26
        		// and length 74.
        		count = file.readUnsignedShort();
        		int knownOffset = 2 + 6 * map.tilesPerFile;
            	for (int i = 0; i < count; i++) {
            		int x = file.readUnsignedByte();
            		int y = file.readUnsignedByte();
            		int offset = (file.readUnsignedShort() << 16) | file.readUnsignedShort();
            		offsets[x][y] = knownOffset;
            		lengths[x][y] = offset - knownOffset;
            		knownOffset = offset;
            	}
        	} catch (Throwable t) {
        		Logger.debugWithThrowable("MyTrails", "MgmLoader: Error creating MgmFile, possibly because the cache.conf file doesn't match the actual packs", t);
        		file.close();
        		throw new IOException("Error creating MgmFile, possibly because the cache.conf file doesn't match the actual packs");
        	}
        }

        public MgmFile() {
        	file = null;
        	path = null;
		}

		public void close() {
        	try {
        		if (file != null)
        			file.close();
        	} catch (IOException e) {
        		Logger.warning("MyTrails", "MgmLoader: Couldn't close pack file");
        	}
            offsets = null;
            lengths = null;
            file = null;
        }

        public int decodeTile(int x, int y, PoolableBitmap bitmap) {
            if (file == null)
                return 1;
            PoolableBitmapOptions bitmapOptions = null;
            try {
            	int length = lengths[x][y];
            	if (length == 0)
            		return 1;
            	
            	byte[] buffer = new byte[length];
                file.seek(offsets[x][y]);
                file.read(buffer);

                boolean xored = false;
                if (map.isSecure()) {
                	// Only tiles of secure maps that start with the three-byte SEC marker are
                	// XORed; the marker is skipped and each later byte is XORed with xorKey. A
                	// secure map's tile without the marker is decoded as stored.
                	if (buffer[0] == 'S' && buffer[1] == 'E' && buffer[2] == 'C') { 
                        xored = true;
                		for (int i = 3; i < length; i++) {
                			buffer[i] = (byte) (buffer[i] ^ xorKey);
                		}
                	}
                }
                        
                bitmapOptions = (PoolableBitmapOptions) bufferPool.acquire();
                // The decoder is asked to reuse the caller's bitmap; the options come from
                // bufferPool and go back to it in finally on every path.
                bitmapOptions.setInBitmap(bitmap.bitmap);
                
                try {
                	bitmap.bitmap = BitmapFactory.decodeByteArray(buffer, xored ? 3 : 0, xored ? length - 3 : length, bitmapOptions);
                } catch (IllegalArgumentException e) {

            		// BitmapFactory throws IllegalArgumentException when the given bitmap can't be
            		// reused, so the decode is retried into a new bitmap.
            		Logger.errorWithThrowable("MyTrails", "MgmLoader: Retrying into new bitmap", e);
            		bitmapOptions.setInBitmap(null);
            		bitmap.bitmap = BitmapFactory.decodeByteArray(buffer, xored ? 3 : 0, xored ? length - 3 : length, bitmapOptions);
            	}
            } catch (Throwable t) {
                Logger.errorWithThrowable("MyTrails", "MgmLoader: Couldn't load tile " + x + " - " + y + " - " + this.toString(), t);
                return 1;
            } finally {
                if (bitmapOptions != null) {
                    bufferPool.release(bitmapOptions);
                }
            }
            if (bitmap.bitmap == null) {
                Logger.warning("MyTrails", "MgmLoader: Couldn't load tile");
                return 1;
            }
            return 0;
        }
        
        @Override
        public String toString() {
        	if (path == null) {
        		return "MGM_MISSING";
        	} else {
                return path.toString() + " - count: " + count + " - offsets: " + Arrays.asList(offsets).toString() + " - lengths: " + Arrays.asList(lengths).toString();
        	}
        }
    }

    class MgmTile {
        MgmFile file;
        int offsetX;
        int offsetY;

        public MgmTile(MgmFile file, int offsetX, int offsetY) {
            this.file = file;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        @Override
        public String toString() {
            return file.toString() + " - offsetX: " + offsetX + " - offsetY: " + offsetY;
        }
    }

    @Override
    public int loadTileData(TileKey mapTile, PoolableBitmap bitmap) {
    	if (invalid)
    		return 1;
    	MgmTile pack = getFileForTile(mapTile);
    	if (pack.file == emptyFile)
    		return 1;
        return pack.file.decodeTile(pack.offsetX, pack.offsetY, bitmap);
    }

    @Override
    public void lowerCacheLimit() {
        super.lowerCacheLimit();
        if (maxOpenFiles > 5)
		    maxOpenFiles -= 1;
    }

    public OfflineMap getMap() {
        return map;
    }
    
    MgmTile getFileForTile(TileKey mapTile) {
    	// Integer division picks the pack and the remainder below gives the place in it: with 8
    	// tiles per pack in x, x = 19 gives pack 2, place 3. The key includes zoom because each
    	// zoom level has its own folder.
    	int fileX = (int) Math.floor(mapTile.x / map.tilesPerFileX);
    	int fileY = (int) Math.floor(mapTile.y / map.tilesPerFileY);
        String key = fileX + "_" + fileY + "_" + mapTile.zoom;
        MgmFile file = fileCache.get(key);
        if (file == null) {
        	try {
        		// Negative or out-of-range coordinates go to emptyFile without touching the disk.
        		if (mapTile.x < 0 || mapTile.y < 0 || mapTile.x > MercatorProjection.tileSize(mapTile.zoom) || mapTile.y > MercatorProjection.tileSize(mapTile.zoom)) {
        			file = emptyFile;
        		} else {
	        		String path = map.getMgmName() + "_" + mapTile.zoom + "/" + fileX + "_" + fileY + ".mgm";
	        		file = new MgmFile(new File(this.file, path));
        		}
        	} catch (IOException e) {
        		file = emptyFile;
        	}
        	// Failed and out-of-range lookups are cached as emptyFile too, so a missing pack is
        	// not retried until loadParams clears the cache.
        	synchronized (fileCache) {
        		fileCache.put(key, file);
        	}
        }
        return new MgmTile(file, mapTile.x % map.tilesPerFileX, mapTile.y % map.tilesPerFileY);
    }

    @Override
    public boolean isValidAt(BasicLocation ref) {
    	// With no map, or when covers gives null, the location counts as valid; when the area
    	// definition is missing it is filled from OfflineManager first.
    	if (map == null)
    		return true;
    	
    	if (map.getTokenAreaDefinition() == null)
    		OfflineManager.getInstance().fillMap(map);
    		
    	Boolean valid = map.covers(ref);
    	return valid != null ? valid : true;
    }

    @Override
    public BasicLocation getDefaultCenter() {
    	if (map.getTokenAreaDefinition() == null)
    		OfflineManager.getInstance().fillMap(map);
    		
        BasicLocation defaultLocation = map.getDefaultLocation();
        if (defaultLocation != null)
        	return defaultLocation;
    	return super.getDefaultCenter();
    }

    @Override
    public void loadParams(ContentValues params) {
        Logger.debug("MyTrails", "MgmLoader: loadParams");
        super.loadParams(params);

        for (MgmFile file : fileCache.values()) {
            file.close();
        }
        synchronized (fileCache) {
            fileCache.clear();
        }

        try {
            String mgmName = LoaderBase.getStringValue(params, "mgm_name", null);
            if (mgmName == null)
                throw new RuntimeException("Missing mgm_name parameter");
            map = new OfflineMap(file, mgmName);
            minZoom = map.minZoomLevel();
            maxZoom = map.maxZoomLevel();
            if (emptyFile == null)
            	emptyFile = new MgmFile();

            if (map.isSecure()) {
            	File configFile = new File(map.getPath(), "cache.conf");
            	
            	Logger.debug("MyTrails", "MgmLoader: loadParams " + (map.getValidUntil() - System.currentTimeMillis()));
            			
            	// Verifies online only when expiry falls within the window, and also either
            	// cache.conf was last modified a day or more ago or expiry is under a day away.
            	if ((map.getValidUntil() - System.currentTimeMillis() <= 63072000000L) && (System.currentTimeMillis() - configFile.lastModified() >= 24 * 60 * 60 * 1000 || map.getValidUntil() - System.currentTimeMillis() <= 24 * 60 * 60 * 1000)) { // For maps that are expiring within the next 2 years
    				map.verifyOnline(true, new OfflineMap.VerifyListener() {
    					@Override
    					public void onVerificationFailed(OfflineMap map, int resultCode, String message, Exception e, long availableBytes, long totalBytes, String privacyPolicy) {
    						// Result codes 1 and 301 only invalidate a map whose valid-until time
    						// has already passed; any other failure invalidates it and shows the
    						// server message.
    						if (resultCode == 1 || resultCode == 301) {
    							if (map.getValidUntil() < System.currentTimeMillis()) {
    								showInvalidWarning(MyTrailsApp.instance.getString(R.string.mgm_expired_message));
    								invalid = true;
    							}
    						} else {
    							showInvalidWarning(MyTrailsApp.instance.getString(R.string.mgm_verification_failed_message, message));
    							invalid = true;
    						}
    					}
    					@Override
    					public void onVerificationComplete(OfflineMap map, long availableBytes, long totalBytes, long stillAvailableBytes, String privacyPolicy) {
    						if (map.getValidUntil() < System.currentTimeMillis()) {
    							invalid = true;
    						} else {
    							invalid = false;
    						}
    					}
    				});
            	} else {
            		Logger.debug("MyTrails", "MgmLoader: verifyOnline skipped");
            	}
            	
                xorKey = map.tokenHash();
            }

            invalid = false;
            
        } catch (Throwable t) {
        	Logger.debugWithThrowable("MyTrails", "MgmLoader: Exception while trying to read MGM cache.conf", t);
        	// Any failure, such as a missing mgm_name, marks the loader invalid so loadTileData
        	// returns 1, and shows the invalid-map dialog.
        	invalid = true;
        	showInvalidMessage();
        }
    }



	@Override
	public int getMaxThreads() {
		// Reports a single loading thread; decodeTile's seek and read on a shared RandomAccessFile
		// carry no lock of their own.
		return 1;
	}
}
