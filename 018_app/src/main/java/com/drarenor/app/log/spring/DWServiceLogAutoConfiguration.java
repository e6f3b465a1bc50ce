package com.drarenor.app.log.spring;

import com.drarenor.app.container.ServicePublicMethodLogInterceptor;

import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 服务日志切面: 每次服务调用(实现 DWService 的类的方法)经 ServicePublicMethodLogInterceptor 记录输入、结果与异常.
 * 服务由 DWSpringServiceBuilder 在 Spring context 中建立, 因此这个 advisor 会套用到服务上.
 */
@Configuration
public class DWServiceLogAutoConfiguration {

    /**
     * Named so the advisor below can pick it by qualifier.
     */
    @Bean(name = "dw-service-public-method-log-interceptor")
    public ServicePublicMethodLogInterceptor servicePublicMethodLogInterceptor() {
        return new ServicePublicMethodLogInterceptor();
    }

    /**
     * Keeps the default (lowest) order, so the operation-log advisor wraps it.
     */
    @Bean(name = "dw-service-public-method-log-advisor")
    public DefaultPointcutAdvisor servicePublicMethodLogAdvisor(
            @Qualifier("dw-service-public-method-log-interceptor") ServicePublicMethodLogInterceptor interceptor) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // within(DWService+) matches code in DWService and in every type implementing it, so all
        // advisable methods of a service class are logged, not only the interface's.
        pointcut.setExpression("within(com.drarenor.app.service.DWService+)");
        return new DefaultPointcutAdvisor(pointcut, interceptor);
    }
}
