/*
 * Loads, in simplified mode, bean definitions from the platform properties, application properties
 * and default group Spring XML locations. They are parsed by DWSimplifiedSpringXMLResourceReader,
 * and the DWContainerContext bean must be created first.
 */
package com.drarenor.app.autoconfigurer.simplified.resource;

import com.drarenor.app.autoconfigurer.simplified.condition.DWSimplifiedModeCondition;
import com.drarenor.resource.simplified.spring.DWSimplifiedSpringXMLResourceReader;

import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.ImportResource;

@Conditional(DWSimplifiedModeCondition.class)
@DependsOn("DWContainerContext")
@ImportResource(value= {
						"dw:platform:properties", 
						"dw:application:properties",
						"dw:groups:default-spring-xml"},
			    reader= DWSimplifiedSpringXMLResourceReader.class)
public class DWSimplifiedStartupImportResourceAutoConfiguration {

}
