/*
 * Loads the application version once, at construction, from a classpath properties file, and
 * reports it alongside the Java version of the running JVM.
 */
package be.lannera.escrow.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version {

	private final String version;

	/**
	 * Reads application.version from the classpath; the version is null if the key is absent.
	 */
	public Version() {
		Properties properties = new Properties();
		try (InputStream inputStream = Version.class
				.getResourceAsStream("/application.properties")) {
			properties.load(inputStream);
		} catch (IOException e) {
			throw new RuntimeException(
					"could not load application.properties");
		}
		this.version = properties.getProperty("application.version");
	}

	public String getVersion() {
		return this.version;
	}

	public String getJavaVersion() {
		// Read from the JVM's system properties on each call, unlike the application version,
		// which is kept from construction.
		return System.getProperty("java.version");
	}
}
