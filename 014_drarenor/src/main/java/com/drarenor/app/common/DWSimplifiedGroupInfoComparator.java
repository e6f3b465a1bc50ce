/*
 * Orders group infos by ascending business layer, so standard-layer groups sort before
 * extension-layer groups.
 */
package com.drarenor.app.common;

import com.drarenor.resource.simplified.DWSimplifiedResourceUtils;

import java.util.Comparator;

public class DWSimplifiedGroupInfoComparator implements Comparator<DWSimplifiedGroupInfo> {
    @Override
    public int compare(DWSimplifiedGroupInfo o1, DWSimplifiedGroupInfo o2) {
        // A null info falls back to the standard layer, -1, so it ties with standard groups and
        // sorts before every extension layer.
        int o1Layer = DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD;
        int o2Layer = DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD;
        if (o1 != null) {
            o1Layer = o1.getBusinessLayer();
        }
        if (o2 != null) {
            o2Layer = o2.getBusinessLayer();
        }
        return Integer.compare(o1Layer, o2Layer);
    }
}
