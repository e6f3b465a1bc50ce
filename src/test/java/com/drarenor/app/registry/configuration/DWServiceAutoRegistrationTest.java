/*
 * Checks that starting DWServiceRegistryAutoConfiguration turns the interfaces of a doclever
 * project into Nacos services grouped under the appId and posts each interface's metadata. A
 * static setup starts local doclever and nacos servers, writes application.properties pointing at
 * them and builds the ConfigPool. The test pre-creates a stale service, starts the context, and
 * then reads back what Nacos and the metadata endpoint received.
 */
package com.drarenor.app.registry.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;
import com.drarenor.app.registry.utils.NamingServiceUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import standin.DOCleverStandIn;
import standin.NacosNamingStandIn;

/**
 * At start the program reads its APIs from DOClever, writes their metadata to the metadata cache and
 * registers each as a Nacos service of its app (stand-ins for the three hosts).
 */
class DWServiceAutoRegistrationTest {

    @TempDir
    static Path root;

    static DOCleverStandIn doclever;
    static NacosNamingStandIn nacos;

    @BeforeAll
    static void hosts() throws Exception {
        // The project data matches teamId team1 and projectId p1 set below; the second interface
        // carries an @name(order.get) marker, and the test expects it to be registered as
        // order.get rather than under its full name.
        doclever = new DOCleverStandIn(0, "{team:'team1',project:{_id:'p1',name:'demo'},versions:[{_id:'v1',version:'1.0',"
                + "interfaces:[{_id:'i1',name:'order.create',method:'POST',url:'/restful/service/demo/IOrderService/create',group:'order'},"
                + "{_id:'i2',name:'@name(order.get) read an order',method:'GET',url:'/restful/service/demo/IOrderService/get',group:'order'}]}]}");
        nacos = new NacosNamingStandIn(0);
        Files.createDirectories(root.resolve("application/conf"));
        Files.writeString(root.resolve("application/conf/application.properties"), String.join("\n",
                "appId=app1", "local.host=http://127.0.0.1:8080",
                "service.registry.teamId=team1", "service.registry.projectId=p1",
                "service.registry.doclever.serverAddress=" + doclever.getServerAddress(),
                "service.registry.login.name=admin", "service.registry.login.password=secret",
                "service.registry.mc.serverAddress=http://" + doclever.getServerAddress(),
                "service.registry.mc.add.url=/mc/api/metadata",
                "service.registry.nacos.serverAddress=" + nacos.getServerAddr()));
        System.setProperty("user.dir", root.toString());
        ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader())));
    }

    @AfterAll
    static void stop() {
        doclever.close();
        nacos.close();
    }

    @Test
    void servicesAreRegisteredInNacosAtStart() throws Exception {
        // A service in group app1 that no interface defines; the exact list asserted below expects
        // it to be gone after start-up.
        Service stale = new Service("order.old");
        stale.setGroupName("app1");
        NamingServiceUtils.createNamingMaintainService(nacos.getServerAddr()).createService(stale, new NoneSelector());
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(DWServiceRegistryAutoConfiguration.class))
                .withPropertyValues("service.registry.doclever.serverAddress=" + doclever.getServerAddress())
                .run(context -> {
                    // Fetching the bean fails the test if the registration bean was not created.
                    context.getBean(DWServiceAutoRegistration.class);
                    NamingService naming = NamingServiceUtils.createNamingService(nacos.getServerAddr());
                    // Page 1, holding up to 100 services of group app1, must contain exactly the
                    // two interface names.
                    List<String> services = naming.getServicesOfServer(1, 100, "app1").getData();
                    assertEquals(List.of("order.create", "order.get"), services);
                    // The posted url is local.host followed by the interface's url.
                    assertEquals("http://127.0.0.1:8080/restful/service/demo/IOrderService/get",
                            doclever.getMetadata().get("order.get").get("url"));
                    // The test created this naming client, so it shuts it down here.
                    naming.shutDown();
                });
    }
}
