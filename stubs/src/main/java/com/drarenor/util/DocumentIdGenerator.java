// Stand-in for the maker's document-number library (com.drarenor.util): the generator bean of
// DWDocumentIdAutoConfiguration. A rule is text with {date pattern} parts (java.time patterns) and
// one {000…} part, the serial, as many digits as zeros. The serial counts in Redis
// (DWRedisService.incrBy) under the application, the tenant and the rule's text as formatted now, so
// a rule with a date part starts again at 1 each period.
package com.drarenor.util;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.redis.service.DWRedisService;
import com.drarenor.properties.DocumentIdProperties;
import com.drarenor.utils.DWTenantUtils;
import com.obnenia.component.documentid.api.DapDocumentIdGenerator;
import com.obnenia.component.documentid.api.DocumentIdConfigProvider;
import com.obnenia.component.documentid.api.DocumentIdRequestContextProvider;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocumentIdGenerator implements DapDocumentIdGenerator {

    private static final Pattern PART = Pattern.compile("\\{([^}]*)\\}");

    private static final Pattern SERIAL = Pattern.compile("0+");

    @Override
    public String generate(String rule) {
        Rule parsed = new Rule(rule);
        String serial = parsed.serial(SpringContextUtils.<DWRedisService>getBean(DWRedisService.class).incrBy(parsed.key, 1));
        DocumentIdProperties properties = SpringContextUtils.getBean(DocumentIdProperties.class);
        if (serial.length() > parsed.width && properties.isSerialLengthOutOfBoundsExceptionEnable()) {
            throw new IllegalStateException("serial " + serial + " of rule " + rule + " is longer than " + parsed.width + " digits");
        }
        return parsed.head + serial + parsed.tail;
    }

    /**
     * A rule formatted for now: the text before and after the serial and the serial's counter key.
     */
    static class Rule {
        String head;
        String tail;
        int width;
        String key;

        Rule(String rule) {
            LocalDateTime now = LocalDateTime.now();
            StringBuilder text = new StringBuilder();
            Matcher part = PART.matcher(rule);
            while (part.find()) {
                String pattern = part.group(1);
                if (SERIAL.matcher(pattern).matches() && head == null) {
                    part.appendReplacement(text, "");
                    head = text.toString();
                    width = pattern.length();
                    text.setLength(0);
                } else {
                    part.appendReplacement(text, Matcher.quoteReplacement(DateTimeFormatter.ofPattern(pattern).format(now)));
                }
            }
            part.appendTail(text);
            if (head == null) {
                throw new IllegalArgumentException("rule " + rule + " has no serial part {000…}");
            }
            tail = text.toString();
            DocumentIdConfigProvider config = SpringContextUtils.getBean("documentIdConfigProviderProvider");
            Map<String, Object> profile = SpringContextUtils.<DocumentIdRequestContextProvider>getBean("documentIdRequestContextProvider").getProfile();
            Object tenant = profile == null ? null : profile.get(DWTenantUtils.getIAMTenantSidKey());
            key = "documentId:" + config.getAppId() + ":" + tenant + ":" + head + "{" + width + "}" + tail;
        }

        String serial(long value) {
            return String.format("%0" + width + "d", value);
        }
    }
}
