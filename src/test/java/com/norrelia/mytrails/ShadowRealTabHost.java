package com.norrelia.mytrails;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Android's own TabHost under Robolectric (robolectric.properties): Robolectric's TabHost adds the
 * tab indicators to the host itself and never shows a tab's content, so the offline map screen's
 * tabs (area, destination) would show no fields. Here TabHost and its TabSpec run as on a device.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
