/*
 * Web tile source that builds each URL from zero-padded hexadecimal tile coordinates, with a fixed
 * default centre and a zoom range of 2 to 16.
 */
package com.norrelia.mytrails.loader;

import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;

import java.util.Locale;

public class DoCeluLoader extends WebLoader {

    @Override
    public String getUrl(TileKey key, int digits) {
        // Six lowercase hex digits, padded with zeros, so each character index can be paired
        // between x and y.
        String xhex = String.format(Locale.US, "%06x", key.x);
        String yhex = String.format(Locale.US, "%06x", key.y);
        char[] x = xhex.toCharArray();
        char[] y = yhex.toCharArray();

        // Directory levels pair the x and y digits at indices 4 down to 0, and the last digit
        // appears only in the file name. For example, x 1a2b3c and y 00ff10 give the directories
        // 31, bf, 2f, a0 and 10.
        return "http://a.wpimg.pl/m/tiles016/" + Integer.toHexString(key.zoom) + "/" + x[4] + y[4] + "/" + x[3] + y[3] + "/" + x[2] + y[2] + "/" + x[1] + y[1] + "/" + x[0] + y[0] +
                "/z" + Integer.toHexString(key.zoom) + "x" + xhex + "y" + yhex + ".png";
    }

    @Override
    public BasicLocation getDefaultCenter() {
        return new BasicLocation(52.229764, 21.011870);
    }

    @Override
    public int getMinZoom() {
        return 2;
    }

    @Override
    public int getMaxZoom() {
        return 16;
    }

}
