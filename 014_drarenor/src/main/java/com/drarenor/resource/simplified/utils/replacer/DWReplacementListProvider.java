/*
 * Turns a template shell script into replacement commands, one argument list for each line that
 * runs java -jar $jarLocation. Subclasses supply only the template path. Both match and get
 * resolve it through getTemplateLocationFile, so a provider applies exactly when that method
 * returns a file. Read errors are logged and never thrown. The caller gets whatever commands were
 * collected before the error.
 */
package com.drarenor.resource.simplified.utils.replacer;

import com.drarenor.resource.simplified.utils.DWSimplifiedRuntimeConfigValueReplacer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public abstract class DWReplacementListProvider {

    public abstract String getTemplateLocation();

    /**
     * True only when getTemplateLocationFile returns a file that exists.
     */
    public boolean match(DWTomcatWebappReplacementContext context) {
        return getTemplateLocationFile(context) != null;
    }

    public File getTemplateLocationFile(DWTomcatWebappReplacementContext context) {
        File dapDockerEnvReplaceSh = new File(context.getAppFolder(), getTemplateLocation());
        if (dapDockerEnvReplaceSh.exists()) {
            return dapDockerEnvReplaceSh;
        }
        return null;
    }

    public List<List<String>> get(DWTomcatWebappReplacementContext context) throws IOException {
        return getCore(context, getTemplateLocationFile(context));
    }

    /**
     * When templateFile is null, as get passes when no file exists, the exception is caught below.
     * It is logged as a failed app and an empty list is returned.
     */
    public List<List<String>> getCore(DWTomcatWebappReplacementContext context, File templateFile) throws IOException {
        List<List<String>> replacementList = new ArrayList<>();
        try {
            // read replace list from template shell script
            if (!templateFile.exists()) {
                DWSimplifiedRuntimeConfigValueReplacer
                                .logWarning(String.format("template file not found! expected location=%s",
                                        templateFile.getAbsolutePath()));
                return replacementList;
            }
            DWSimplifiedRuntimeConfigValueReplacer
                            .logInfo("found replace list template: " + templateFile.getAbsolutePath());
            // find all “java -jar $jarLocation”
            Pattern pattern = Pattern.compile("java\\s+-jar\\s+\\$jarLocation\\s+(.+)", Pattern.CASE_INSENSITIVE);
            try (BufferedReader br = new BufferedReader(new FileReader(templateFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Trimming lets indented lines match. find also allows text before java, and
                    // the match ignores case. For example, 'exec java -jar $jarLocation a.xml xml'
                    // yields [a.xml, xml].
                    Matcher matcher = pattern.matcher(line.trim());
                    if (matcher.find()) {
                        String argStr = matcher.group(1);
                        // The split breaks on runs of whitespace and drops empty tokens. Quotes
                        // are not interpreted, so a quoted argument that contains spaces becomes
                        // several entries.
                        List<String> argsList =
                                        Arrays.stream(argStr.split("\\s+")).filter(s -> !s.isEmpty())
                                                        .collect(Collectors.toList());
                        replacementList.add(argsList);
                    }
                }
            }
            int i = 0;
            // print current replacement list
            for (List<String> cmdArgs : replacementList) {
                // Numbering starts at 01, giving log lines such as '01.[a.xml, xml]'.
                DWSimplifiedRuntimeConfigValueReplacer.logInfo(String.format("%02d.%s", ++i, cmdArgs));
            }
        } catch (Exception e) {
            DWSimplifiedRuntimeConfigValueReplacer
                            .logError(String.format("process app=%s failed!", context.getAppFolder().getName()));
            DWSimplifiedRuntimeConfigValueReplacer.logError(e);
        }
        // The context.xml entry is added only when at least one command was found. That includes a
        // read that failed partway, while an empty result stays empty.
        if (replacementList.size() > 0) {
            ArrayList<String> contextXmlArguments = new ArrayList<>();
            contextXmlArguments.add("./META-INF/context.xml");
            contextXmlArguments.add("xml");
            replacementList.add(contextXmlArguments);
        }
        return replacementList;
    }

}
