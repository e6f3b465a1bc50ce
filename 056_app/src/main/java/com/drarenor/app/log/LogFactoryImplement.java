package com.drarenor.app.log;

/**
 * 替换logFactory类<br/>
 * `spring-jcl` - The Spring LogFactory<br/>
 * `commons-logging` - The Apache Commons Logging Factory (default: the build's LogFactory, in place of spring-jcl)<br/>
 *
 */
public class LogFactoryImplement {
    public enum Implement{
        SPRING_JCL("spring-jcl"),
        APACHE_COMMONS_LOGGING("commons-logging");
        private final String name;

        Implement(String name){
            this.name=name;
        }
        public String getValue(){
            return this.name;
        }
    }

    /**
     * Defaults to APACHE_COMMONS_LOGGING until setLogFactoryimplement is called; the setting is static and
     * shared by every caller.
     */
    private static Implement logFactoryimplement = Implement.APACHE_COMMONS_LOGGING;
    public static Implement getLogFactoryimplement(){
        return logFactoryimplement;
    }
    public static String getLogFactoryimplementName(){
        // Returns the configured name string, for example "spring-jcl" for SPRING_JCL.
        return logFactoryimplement.getValue();
    }
    public static void setLogFactoryimplement(Implement logFactoryimplement){
        LogFactoryImplement.logFactoryimplement = logFactoryimplement;
    }

}
