/*
 * Looks for the replacement script under the webapp's compiled classes folder.
 */
package com.drarenor.resource.simplified.utils.replacer;

public class DWNoneDapReplacementListProvider extends DWReplacementListProvider {

    @Override
    public String getTemplateLocation() {
        return "WEB-INF/classes/replacer.sh";
    }

}
