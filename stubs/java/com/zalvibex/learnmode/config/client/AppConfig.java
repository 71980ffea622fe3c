// Stand-in for the maker's configuration client, which cannot be had. It reads a small settings file on the
// device's external storage: learnmode/config.properties, with "debuggable=true|false" and "host.<name>=<url>".
// No file means a release (not debuggable) build.
package com.zalvibex.learnmode.config.client;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Tells whether this is a debug build and which host each named service uses. */
public class AppConfig {
	public static final String SETTINGS_FILE = "learnmode/config.properties";

	private static AppConfig instance;
	private static Context applicationContext;

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public static void setApplicationContext(Context context) {
		applicationContext = context.getApplicationContext();
	}

	/** The settings are read on every call, so a changed file takes effect at once. */
	private Properties settings() {
		Properties properties = new Properties();
		File file = new File(Environment.getExternalStorageDirectory(), SETTINGS_FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}

	public boolean isDebugable() {
		return Boolean.parseBoolean(settings().getProperty("debuggable", "false").trim());
	}

	public String getHost(String name) throws ConfigInfoMissException {
		String host = settings().getProperty("host." + name);
		if (host == null) {
			throw new ConfigInfoMissException("no host named " + name + " in " + SETTINGS_FILE);
		}
		return host.trim();
	}
}
