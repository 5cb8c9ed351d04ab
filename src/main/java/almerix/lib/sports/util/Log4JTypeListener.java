/*
 * A Guice type listener that walks a type and its superclasses. For each Logger field annotated
 * with InjectLogger, it registers a members injector that sets a logger on every instance Guice
 * builds.
 */
package almerix.lib.sports.util;

import com.google.inject.MembersInjector;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the {@link Logger} fields marked with {@link InjectLogger} once the instance is built.
 */
public class Log4JTypeListener implements TypeListener {

    public Log4JTypeListener() {
    }

    @Override
    public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
        // The walk stops at Object, so annotated fields inherited from superclasses are covered
        // too.
        for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == Logger.class && field.isAnnotationPresent(InjectLogger.class)) {
                    // The logger is named after the declaring class c, not the concrete type, so
                    // an inherited field gets its superclass's logger.
                    Logger logger = LoggerFactory.getLogger(c);
                    // Access is opened once here, so the injector can later write private fields
                    // on each instance.
                    field.setAccessible(true);
                    encounter.register((MembersInjector<I>) instance -> {
                        try {
                            field.set(instance, logger);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException("Cannot inject logger into " + field, e);
                        }
                    });
                }
            }
        }
    }
}
