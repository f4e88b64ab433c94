// Stand-in for the platform that hosts this bundle: system properties that hold across starts.
package com.dallera.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysPropertyUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SysPropertyUtil.class);

    /** The system property that names the stored-properties file. */
    public static final String FILE = "sys.properties.file";

    private static File file() {
        return new File(System.getProperty(FILE, "system.properties"));
    }

    private static Properties load() throws IOException {
        Properties props = new Properties();
        if (file().isFile()) {
            try (InputStream in = new FileInputStream(file())) {
                props.load(in);
            }
        }
        return props;
    }

    /** Sets the system property and stores it for the next start. */
    public static void storeSystemProperties(String key, String value) {
        System.setProperty(key, value);
        try {
            Properties props = load();
            props.setProperty(key, value);
            try (OutputStream out = new FileOutputStream(file())) {
                props.store(out, null);
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /** Loads the stored properties into the system properties; the start calls it. */
    public static void loadSystemProperties() throws IOException {
        System.getProperties().putAll(load());
    }
}
