/*
 * Imports the MongoDB registrar so its per-key bean setup runs whenever this configuration loads.
 */
package com.drarenor.app.autoconfigure;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(DWMultiMongodbRegistrar.class)
public class DWMultiMongodbAutoConfiguration {
	
	
}
