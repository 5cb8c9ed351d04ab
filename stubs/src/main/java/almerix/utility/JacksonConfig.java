// Stand-in for the utility library (almerix.utility): reads a configuration bean with Jackson.
package almerix.utility;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class JacksonConfig {

    private JacksonConfig() {
    }

    /**
     * Reads the classpath resource {@code filename} into {@code type}. When {@code sysVar} names a system property
     * that is set, its value is the resource name instead.
     * @return the bean, or null when there is no such resource
     * @throws UncheckedIOException when the resource is not valid for the type
     */
    public static <T> T readConfig(String filename, String sysVar, Class<T> type, JacksonConfigFormat format) {
        String name = sysVar == null ? filename : System.getProperty(sysVar, filename);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : JacksonConfig.class.getClassLoader()).getResourceAsStream(name)) {
            return in == null ? null : new ObjectMapper().readValue(in, type);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read configuration " + name, e);
        }
    }
}
