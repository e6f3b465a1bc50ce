// Stand-in for the maker's document-number library (com.drarenor.util): the finder bean of
// DWDocumentIdAutoConfiguration. It reads the serial counter of DocumentIdGenerator's rule (Redis,
// DWRedisService.incrBy by 0) and answers the last number given, without counting on.
package com.drarenor.util;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.redis.service.DWRedisService;
import com.obnenia.component.documentid.api.DapDocumentIdFinder;

public class DocumentIdFinder implements DapDocumentIdFinder {

    @Override
    public String find(String rule) {
        DocumentIdGenerator.Rule parsed = new DocumentIdGenerator.Rule(rule);
        long last = SpringContextUtils.<DWRedisService>getBean(DWRedisService.class).incrBy(parsed.key, 0);
        return last == 0 ? null : parsed.head + parsed.serial(last) + parsed.tail;
    }
}
