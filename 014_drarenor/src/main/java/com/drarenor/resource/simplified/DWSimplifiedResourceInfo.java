/*
 * Holds one mapping from a simplified resource name to a modular resource name, together with the
 * group and layer it belongs to. The single-name constructor leaves group, layer and modular name
 * unset, so layer reads as 0 and hasModularResourceName stays false until setMapping supplies a
 * modular name.
 */
package com.drarenor.resource.simplified;

public class DWSimplifiedResourceInfo {

    private int layerIndex;

    private String groupName;

    private String modularResourceName;

    private String simplifiedResourceName;

    protected DWSimplifiedResourceInfo(String simplifiedResourceName) {
        this.simplifiedResourceName = simplifiedResourceName;
    }

    /**
     * Builds a group-bound info; both names stay null until setMapping is called.
     */
    protected DWSimplifiedResourceInfo(String groupName, int layerIndex) {
        this.groupName = groupName;
        this.layerIndex = layerIndex;
    }

    public void setMapping(String simplifiedResourceName, String modularResourceName) {
        this.simplifiedResourceName = simplifiedResourceName;
        this.modularResourceName = modularResourceName;
    }

    public String getSimplifiedResourceName() {
        return simplifiedResourceName;
    }

    public String getModularResourceName() {
        return modularResourceName;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean hasModularResourceName() {
        return modularResourceName != null;
    }

}
