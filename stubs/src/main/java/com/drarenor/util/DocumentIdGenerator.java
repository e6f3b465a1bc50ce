// Stand-in for the maker's document-number library (com.drarenor.util): the generator bean of
// DWDocumentIdAutoConfiguration. Nothing in the project calls its numbering API, so it carries only
// what the configuration uses: a no-argument constructor and the component API type.
package com.drarenor.util;

import com.obnenia.component.documentid.api.DapDocumentIdGenerator;

public class DocumentIdGenerator implements DapDocumentIdGenerator {
}
