/*
 * Post-processes RestTemplate beans: innerProcess asks
 * DWInvokerBeanContainerBeanProcessor.getFieldListValue for a list built from the bean's
 * "interceptors" field and DWRestTemplateInterceptor, then installs that list with
 * setInterceptors.
 */
package com.drarenor.app.service.processor.http;

import com.drarenor.app.service.interceptor.http.DWRestTemplateInterceptor;
import com.drarenor.app.service.processor.DWAbstractInvokerBeanProcessor;
import com.drarenor.app.service.processor.DWInvokerBeanContainerBeanProcessor;

import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

public class DWRestTemplateInvokerBeanProcessor extends DWAbstractInvokerBeanProcessor<RestTemplate> {

    @Override
    protected Object innerProcess(RestTemplate bean, String beanName) throws Exception {

        //使用反射加入拦截器
        List<ClientHttpRequestInterceptor> interceptorList = DWInvokerBeanContainerBeanProcessor.getFieldListValue(bean, "interceptors", DWRestTemplateInterceptor.class);
        // A null list leaves the template's interceptors as they were; the same bean instance is
        // returned either way.
        if(interceptorList != null){
            bean.setInterceptors(interceptorList);
        }


        return bean;
    }

}
