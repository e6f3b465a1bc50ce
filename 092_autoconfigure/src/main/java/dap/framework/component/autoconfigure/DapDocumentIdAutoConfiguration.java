/*
 * Registers the document-number component's two providers as Spring beans, each a new instance
 * with no settings. Bean names come from the method names, so renaming a method changes the bean
 * name.
 */
package dap.framework.component.autoconfigure;

import com.obnenia.component.documentid.api.DocumentIdConfigProvider;
import com.obnenia.component.documentid.api.DocumentIdRequestContextProvider;

import dap.framework.service.component.documentid.DapDocumentIdConfigProvider;
import dap.framework.service.component.documentid.DapDocumentIdRequestContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The providers that 034's DWDocumentIdAutoConfiguration waits for (@DependsOn) and its number
 * beans look up by name.
 */
@Configuration
public class DapDocumentIdAutoConfiguration {

	/**
	 * The bean is named documentIdConfigProviderProvider, as the method name gives it.
	 */
	@Bean
	public DocumentIdConfigProvider documentIdConfigProviderProvider() {
		return new DapDocumentIdConfigProvider();
	}

	@Bean
	public DocumentIdRequestContextProvider documentIdRequestContextProvider() {
		return new DapDocumentIdRequestContextProvider();
	}
}
