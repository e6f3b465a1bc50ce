// Stand-in for the maker's simplified-mode boot library (com.drarenor.simplified.boot): its presence
// on the class path marks a simplified-mode application, which is all the framework asks of it
// (DWSimplifiedServiceLookupAutoConfiguration's @ConditionalOnClass).
package com.drarenor.simplified.boot;

public final class SimplifiedBoot {

    private SimplifiedBoot() {
    }
}
