/*
 * Sends the base lookup to a fixed docker environment script relative to the app folder.
 */
package com.drarenor.resource.simplified.utils.replacer;

public class DWDapReplacementListProvider extends DWReplacementListProvider {

    @Override
    public String getTemplateLocation() {
        return "platform/bin/docker/dockerEnvReplace.sh";
    }

}
