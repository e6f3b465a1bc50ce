package com.drarenor.app.autoconfigurer.simplified.resource;

import com.drarenor.resource.simplified.spring.DWSimplifiedSpringXMLResourceReader;

import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.ImportResource;

/**
 * The dw: locations are resolved by DWSimplifiedSpringXMLResourceReader, not as plain files. The
 * DWContainerContext bean must exist first.
 */
@DependsOn("DWContainerContext")
@ImportResource(value= {
						"dw:platform:properties", 
						"dw:application:properties",
						"dw:groups:default-spring-xml"},
			    reader= DWSimplifiedSpringXMLResourceReader.class)
public class DWSimplifiedStartupImportResourceAutoConfiguration {

}
