package com.drarenor.app.container;

import com.drarenor.app.container.local.DWLocalHeaderRepository;
import com.drarenor.app.container.local.DWLocalServiceRepository;
import com.drarenor.app.container.local.DWSimpleServiceParser;
import com.drarenor.app.module.DWServiceInfo;

import java.util.Arrays;

import org.springframework.context.ApplicationContext;

/**
 * Test helper: a container over services of module "demo" that are beans of a Spring context, as
 * the program's service builder takes them from its context (callers reset the builder to null).
 */
public final class SpringServiceContainer {

    private SpringServiceContainer() {
    }

    public static DWContainerContext of(ApplicationContext spring, DWServiceInfo... services) {
        // The builder is global: each implementation is taken as the Spring bean of its class, so
        // calls go through the context's advised bean.
        DWServiceInfo.setServiceBuilder((service, moduleName) -> spring.getBean((Class<?>) service));
        DWLocalHeaderRepository headers = new DWLocalHeaderRepository();
        DWLocalServiceRepository repository = new DWLocalServiceRepository();
        DWSimpleServiceParser parser = new DWSimpleServiceParser(headers, repository);
        // Interfaces are registered as headers before implementations are added.
        parser.parseInterface("demo", Arrays.stream(services).<Class<?>>map(DWServiceInfo::getInterfaceType).toList());
        parser.parseImplementation("demo", Arrays.asList(services));
        return new DWContainerContext(headers, repository);
    }
}
