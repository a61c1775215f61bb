package com.ai.util.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings read once from config.properties on the class path.
 */
public class Config {

    /**
     * Loaded when the class initializes. Without config.properties, load(null) throws and the
     * class fails to initialize.
     */
    private static final Config INSTANCE = new Config();

    private final Properties properties = new Properties();

    private Config() {
        try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Config getInstance() {
        return INSTANCE;
    }

    /**
     * The polling period of a diagnosis scenario, in seconds.
     */
    public int getDefaultPollingFrequency() {
        // A missing key throws NullPointerException, and a value that is not an integer throws
        // NumberFormatException. Surrounding spaces are allowed.
        return Integer.parseInt(properties.getProperty("polling.frequency").trim());
    }
}
