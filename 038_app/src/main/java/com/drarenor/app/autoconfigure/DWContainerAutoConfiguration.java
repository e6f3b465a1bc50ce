/*
 * Registers the container beans only when DWSimplifiedModeCondition matches. Each of the three
 * header repositories gets its own definition parser, and the plain parser also receives the
 * single service repository. The header repositories are gathered into one list bean named
 * DWHeaderRepository, and that list and the service repository are passed to the container
 * context, which runs refresh as its init method.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.autoconfigurer.simplified.condition.DWSimplifiedModeCondition;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWGroupServiceInvocationProcessor;
import com.drarenor.app.container.DWHeaderRepository;
import com.drarenor.app.container.DWHeaderRepositoryList;
import com.drarenor.app.container.DWServiceInvocationProcessor;
import com.drarenor.app.container.local.DWLocalHeaderRepository;
import com.drarenor.app.container.local.DWLocalServiceRepository;
import com.drarenor.app.container.local.DWSimpleServiceParser;
import com.drarenor.app.service.DWServiceBeanNameGenerator;
import com.drarenor.app.service.DWServiceLookupProcessor;
import com.drarenor.app.service.eai.DWEAIHeaderRepository;
import com.drarenor.app.service.eai.DWEAIServiceDefinitionParser;
import com.drarenor.app.service.restful.DWRestfulHeaderRepository;
import com.drarenor.app.service.restful.DWRestfulServiceDefinitionParser;

import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * The service container of a Spring Boot application: the header repositories of plain, restful
 * and EAI services, one service repository, their definition parsers (which the service lookup
 * processor of the application feeds) and the container context, whose refresh looks the services
 * up once it is built.
 */
@Conditional(DWSimplifiedModeCondition.class)
@Configuration
public class DWContainerAutoConfiguration {

	/**
	 * ConditionalOnMissingBean lets an application supply its own name generator, in which case
	 * this one is not created.
	 */
	@Bean
	@ConditionalOnMissingBean
	public DWServiceBeanNameGenerator dwServiceBeanNameGenerator() {
		return new DWServiceBeanNameGenerator();
	}

	@Bean
	public DWLocalHeaderRepository dwLocalHeaderRepository() {
		return new DWLocalHeaderRepository();
	}

	@Bean
	public DWRestfulHeaderRepository dwRestfulHeaderRepository() {
		return new DWRestfulHeaderRepository();
	}

	@Bean
	public DWEAIHeaderRepository dwEaiHeaderRepository() {
		return new DWEAIHeaderRepository();
	}

	/**
	 * The explicit bean name DWServiceRepository replaces the method name as this bean's name.
	 */
	@Bean("DWServiceRepository")
	public DWLocalServiceRepository dwServiceRepository() {
		return new DWLocalServiceRepository();
	}

	@Bean
	public DWSimpleServiceParser dwSimpleServiceParser(DWLocalHeaderRepository headerRepository, DWLocalServiceRepository serviceRepository) {
		return new DWSimpleServiceParser(headerRepository, serviceRepository);
	}

	@Bean
	public DWRestfulServiceDefinitionParser dwRestfulServiceDefinitionParser(DWRestfulHeaderRepository headerRepository) {
		return new DWRestfulServiceDefinitionParser(headerRepository);
	}

	@Bean
	public DWEAIServiceDefinitionParser dwEaiServiceDefinitionParser(DWEAIHeaderRepository headerRepository) {
		return new DWEAIServiceDefinitionParser(headerRepository);
	}

	/**
	 * The header repositories of plain, restful and EAI services, asked in that order.
	 */
	@Bean("DWHeaderRepository")
	public DWHeaderRepositoryList dwHeaderRepository(DWLocalHeaderRepository localHeaderRepository,
			DWRestfulHeaderRepository restfulHeaderRepository, DWEAIHeaderRepository eaiHeaderRepository) {
		DWHeaderRepositoryList headerRepository = new DWHeaderRepositoryList();
		// Arrays.asList returns a fixed-size list, so it is copied into a new ArrayList to hand
		// over a list that can grow.
		headerRepository.setRepositories(new ArrayList<>(Arrays.<DWHeaderRepository>asList(localHeaderRepository, restfulHeaderRepository, eaiHeaderRepository)));
		return headerRepository;
	}

	/**
	 * Spring calls refresh once the bean has been constructed; the context gets one invocation
	 * processor, a new group processor, each time this method runs.
	 */
	@Bean(name = "DWContainerContext", initMethod = "refresh")
	public DWContainerContext dwContainerContext(DWHeaderRepositoryList headerRepository,
			DWLocalServiceRepository serviceRepository, ObjectProvider<DWServiceLookupProcessor> lookupProcessor) {
		// getIfAvailable returns null when no lookup processor bean is defined, so the context is
		// then built without one instead of startup failing here.
		return new DWContainerContext(headerRepository, serviceRepository,
				new DWServiceInvocationProcessor[] { new DWGroupServiceInvocationProcessor() }, lookupProcessor.getIfAvailable());
	}
}
