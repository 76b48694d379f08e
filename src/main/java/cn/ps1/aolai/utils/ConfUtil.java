package cn.ps1.aolai.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings read from properties files on the classpath, each file loaded once. A missing file or
 * key gives null. config.properties ships with the library; params.properties and
 * valid.properties are the application's.
 */
public class ConfUtil {
    private static Logger LOG = LoggerFactory.getLogger(ConfUtil.class);
    private static Map<String, Properties> files = new ConcurrentHashMap<String, Properties>();

    public static String getConf(String key) {
        return read("config.properties", key);
    }

    public static String getParam(String key) {
        return read("params.properties", key);
    }

    public static String getValid(String key) {
        return read("valid.properties", key);
    }

    private static String read(String file, String key) {
        // Each file is read once and kept for the life of the class. A missing file is kept as
        // empty Properties, so later reads give null without looking for it again.
        return files.computeIfAbsent(file, ConfUtil::load).getProperty(key);
    }

    private static Properties load(String file) {
        Properties props = new Properties();
        try (InputStream in = ConfUtil.class.getClassLoader().getResourceAsStream(file)) {
            // A missing resource leaves props empty. Reading through a UTF-8 reader lets values
            // hold non-Latin text, which Properties.load(InputStream) would read as ISO-8859-1.
            if (in != null) props.load(new InputStreamReader(in, Const.CHARSET));
        } catch (Exception e) {
            // A failed read is only logged; whatever was loaded before the failure is kept and
            // cached.
            LOG.error("-> load..." + file);
        }
        return props;
    }
}
