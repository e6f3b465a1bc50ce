/*
 * Builds the Spring Data MongoDB mapping pieces by hand: a conversions object with no user-defined
 * converters, a mapping context whose managed entity types come from scanning configured packages
 * for @Document classes, and a converter that ties that context to a database factory. The
 * conversions object has to exist first, because it feeds the context's simple type holder and is
 * also set on the converter. The context must then be built before the converter that wraps it.
 */
package com.drarenor.app.autoconfigure.support;

import com.drarenor.app.autoconfigure.properties.DWMongodbProperties;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.data.mapping.model.FieldNamingStrategy;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.MongoManagedTypes;
import org.springframework.data.mongodb.core.convert.DbRefResolver;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.util.ClassUtils;

public class DWMappingMongoConverterSupport {

    /**
     * Only static helpers are offered, so instances are blocked.
     */
    private DWMappingMongoConverterSupport() {

    }

    public static MongoCustomConversions customizedMongoCustomConversions() {
        // An empty list means no user-defined converters are registered.
        return new MongoCustomConversions(Collections.emptyList());
    }

    public static MongoMappingContext customizeMongoMappingContext(DWMongodbProperties dwMongoProperties,
                                                                  MongoCustomConversions mongoCustomConversions,
                                                                  Environment environment,
                                                                  ResourceLoader resourceLoader) {
        MongoManagedTypes mongoManagedTypes = null;
        // The scan below declares ClassNotFoundException; it is rethrown unchecked so this method
        // needs no throws clause.
        try {
            mongoManagedTypes = customizeMongoManagedTypes(dwMongoProperties, environment, resourceLoader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        // With alwaysApplyingWhenNonNull, setAutoIndexCreation runs only when the property is
        // non-null; otherwise the context keeps its own default.
        PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
        MongoMappingContext context = new MongoMappingContext();
        PropertyMapper.Source<Boolean> propertyMapperSource = map.from(dwMongoProperties.isAutoIndexCreation());
        propertyMapperSource.to(context::setAutoIndexCreation);
        context.setManagedTypes(mongoManagedTypes);
        // The configured class must have a no-arg constructor and implement FieldNamingStrategy,
        // or instantiation or the cast fails at startup.
        Class<?> strategyClass = dwMongoProperties.getFieldNamingStrategy();
        if (strategyClass != null) {
            context.setFieldNamingStrategy((FieldNamingStrategy) BeanUtils.instantiateClass(strategyClass));
        }
        // Sharing the conversions' simple type holder keeps the context from treating types those
        // conversions handle as entities.
        context.setSimpleTypeHolder(mongoCustomConversions.getSimpleTypeHolder());

        return context;
    }

    public static MappingMongoConverter customizeMappingMongoConverter(MongoDatabaseFactory mongoDatabaseFactory,
                                                                       MongoMappingContext mongoMappingContext,
                                                                       MongoCustomConversions mongoCustomConversions) {

        DbRefResolver dbRefResolver = new DefaultDbRefResolver(mongoDatabaseFactory);
        MappingMongoConverter mappingConverter = new MappingMongoConverter(dbRefResolver, mongoMappingContext);
        mappingConverter.setCustomConversions(mongoCustomConversions);
        // The converter is built here rather than by the container, so its initialization callback
        // is invoked by hand, after the custom conversions are set, so that they are taken into
        // account.
        mappingConverter.afterPropertiesSet();

        return mappingConverter;
    }

    private static MongoManagedTypes customizeMongoManagedTypes(DWMongodbProperties dwMongoProperties,
                                                                Environment environment,
                                                                ResourceLoader resourceLoader) throws ClassNotFoundException {
        MongoManagedTypes mongoManagedTypes = null;
        // A missing document section or an empty base-package list yields empty managed types, and
        // no scan runs.
        if (dwMongoProperties.getDocument() != null && !dwMongoProperties.getDocument().getBasePackages().isEmpty()) {
            // Scan the configured base packages for @Document classes
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false, environment);
            scanner.setResourceLoader(resourceLoader);
            Class<? extends Annotation>[] annotationTypes =  new Class[]{Document.class};

            for(int i = 0; i < annotationTypes.length; ++i) {
                Class<? extends Annotation> annotationType = annotationTypes[i];
                scanner.addIncludeFilter(new AnnotationTypeFilter(annotationType));
            }

            // A set removes duplicates when packages overlap, e.g. "a" and "a.b" both find a.b.X,
            // which is kept once.
            Set<Class<?>> entitySet = new HashSet();

            for (String basePackage : dwMongoProperties.getDocument().getBasePackages()) {
                Iterator beanDefinitionIterator = scanner.findCandidateComponents(basePackage).iterator();

                while(beanDefinitionIterator.hasNext()) {
                    BeanDefinition candidate = (BeanDefinition)beanDefinitionIterator.next();
                    // Each candidate is loaded through the resource loader's class loader; a class
                    // that cannot be loaded ends the whole scan with ClassNotFoundException.
                    entitySet.add(ClassUtils.forName(candidate.getBeanClassName(), resourceLoader.getClassLoader()));
                }
            }

            mongoManagedTypes = MongoManagedTypes.fromIterable(entitySet);


        } else {
            mongoManagedTypes = MongoManagedTypes.empty();
        }

        return mongoManagedTypes;
    }

}
