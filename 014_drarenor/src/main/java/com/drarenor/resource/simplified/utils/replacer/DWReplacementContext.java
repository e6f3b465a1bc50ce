package com.drarenor.resource.simplified.utils.replacer;

/**
 * The arguments of one replacement run; relative "./" paths are taken from the working directory
 * unless a subclass gives a base directory of its own.
 */
public class DWReplacementContext {

    /**
     * Not null by default, so callers can loop without a check. setArguments may still store null.
     */
    private String[] arguments = new String[0];

    public String[] getArguments() {
        return arguments;
    }

    public void setArguments(String[] arguments) {
        this.arguments = arguments;
    }

    /**
     * @return the directory that "./" paths start from, or null for the working directory
     */
    public String customBaseDir() {
        return null;
    }
}
