/*
 * Orders group location infos by ascending business layer. A null info is ranked as if it had the
 * standard layer, so it sorts among standard-layer entries instead of failing.
 */
package com.drarenor.resource.simplified;

import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.util.Comparator;

public class DWSimplifiedGroupInfoComparator implements Comparator<DWSimplifiedGroupLocationInfo> {

    @Override
    public int compare(DWSimplifiedGroupLocationInfo o1, DWSimplifiedGroupLocationInfo o2) {

        int o1Layer = DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD;
        int o2Layer = DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD;

        if (o1 != null) {
            o1Layer = o1.getBusinessLayer();
        }

        if (o2 != null) {
            o2Layer = o2.getBusinessLayer();
        }
        // Integer.compare gives the sign without subtracting, so extreme layer values cannot
        // overflow the result.
        return Integer.compare(o1Layer, o2Layer);
    }
}
