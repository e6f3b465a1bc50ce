/*
 * Registers the EAI request handlers on URLs read from EaiRestfulUrlUtils, not from annotations.
 * Under the bio profile an EaiController serves them; under nio an EaiNioController does. Each
 * bean method builds three POST mappings (main, callback, sync-prod) and binds each one to a named
 * handler method on the instance it returns. The registrations go straight into Spring MVC's
 * RequestMappingHandlerMapping, which Spring passes in as a parameter and so creates first.
 */
package com.drarenor.gateway.controller;

import com.drarenor.gateway.filter.EaiRestfulUrlUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 動態URL路徑擴充
 * 
 */
@Configuration
public class DWEaiRestfulUrlRegisterAutoConfiguration {

	static class BioConfiguration {
		
		@Bean
		@Profile("bio")
		public EaiController eaiController(RequestMappingHandlerMapping requestMappingHandlerMapping)
				throws Exception {
			// The controller is created with new, and this one instance handles all three paths.
			EaiController eaiController = new EaiController();

			// Only POST requests that accept application/json match this route.
			RequestMappingInfo eaiRestfulMappingInfo = RequestMappingInfo
					.paths(EaiRestfulUrlUtils.getUrl())
					.methods(RequestMethod.POST)
					.produces("application/json")
					.build();
			// getDeclaredMethod("eai") finds the parameterless method of that name; if there is
			// none, NoSuchMethodException is thrown and bean creation fails.
			requestMappingHandlerMapping.registerMapping(eaiRestfulMappingInfo, eaiController,
					EaiController.class.getDeclaredMethod("eai"));
			
			RequestMappingInfo eaiCallbackMappingInfo = RequestMappingInfo
					.paths(EaiRestfulUrlUtils.getCallbackUrl())
					.methods(RequestMethod.POST)
					.produces("application/json")
					.build();
			requestMappingHandlerMapping.registerMapping(eaiCallbackMappingInfo, eaiController,
					EaiController.class.getDeclaredMethod("callback"));
			
			RequestMappingInfo eaiSyncProdMappingInfo = RequestMappingInfo
					.paths(EaiRestfulUrlUtils.getSyncProdUrl())
					.methods(RequestMethod.POST)
					.produces("application/json")
					.build();
			requestMappingHandlerMapping.registerMapping(eaiSyncProdMappingInfo, eaiController,
					EaiController.class.getDeclaredMethod("syncProd"));
			
			return eaiController;
		}

		@Bean
		@Profile("nio")
		public EaiNioController eaiNioController(RequestMappingHandlerMapping requestMappingHandlerMapping)
				throws Exception {
			// With both profiles active, the eai mapping would be registered twice with identical
			// conditions, and the handler mapping rejects that as ambiguous.
			EaiNioController eaiNioController = new EaiNioController();

			RequestMappingInfo eaiRestfulMappingInfo = RequestMappingInfo
					.paths(EaiRestfulUrlUtils.getUrl())
					.methods(RequestMethod.POST)
					.produces("application/json")
					.build();
			requestMappingHandlerMapping.registerMapping(eaiRestfulMappingInfo, eaiNioController,
					EaiNioController.class.getDeclaredMethod("eai"));
			
			// Unlike the bio variant, this mapping and the sync-prod one set no produces
			// condition, so they match whatever the Accept header says.
			RequestMappingInfo eaiCallbackMappingInfo = RequestMappingInfo
					.paths(EaiRestfulUrlUtils.getCallbackUrl())
					.methods(RequestMethod.POST)
					.build();
			requestMappingHandlerMapping.registerMapping(eaiCallbackMappingInfo, eaiNioController,
					EaiNioController.class.getDeclaredMethod("callback"));
			
			RequestMappingInfo eaiSyncProdMappingInfo = RequestMappingInfo
					.paths(EaiRestfulUrlUtils.getSyncProdUrl())
					.methods(RequestMethod.POST)
					.build();
			requestMappingHandlerMapping.registerMapping(eaiSyncProdMappingInfo, eaiNioController,
					EaiNioController.class.getDeclaredMethod("syncProd"));
			
			// Returning the instance makes it a bean, while its routes come only from the
			// registrations above.
			return eaiNioController;
		}
	}
}
