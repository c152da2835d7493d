/*
 * Reads one properties file into a profile that the run's other code queries for its settings.
 * Each getter looks its key up through get, which trims the value and supplies a default when the
 * key is absent. Boolean settings are true only for the text "true", in any case. getBrowserConfig
 * turns the browser keys into a BrowserConfig carrying the Selenium capabilities used to open the
 * driver session.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

// One run's settings, loaded from a properties file named after the profile.
public class BrowserProfile {
	private final String name;
	private final Properties properties = new Properties();

	public BrowserProfile(String path) throws IOException {
		// The profile name is the file name with ".properties" removed, so
		// "configs/staging.properties" gives "staging".
		name = new File(path).getName().replace(".properties", "");
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		}
	}

	private String get(String key, String defaultValue) {
		// A key that is present with an empty value yields "" rather than the default, since the
		// default applies only to absent keys.
		return properties.getProperty(key, defaultValue).trim();
	}

	private boolean is(String key) {
		return Boolean.parseBoolean(get(key, "false"));
	}

	public BrowserConfig getBrowserConfig() {
		BrowserConfig config = new BrowserConfig();
		config.setName(get("browser", "chrome"));
		config.setBrowserVersion(get("browserVersion", ""));
		config.setPlatform(get("platform", ""));
		config.setDescription(get("description", config.getName()));
		DesiredCapabilities capabilities = new DesiredCapabilities();
		capabilities.setBrowserName(config.getName());
		if (!config.getBrowserVersion().isEmpty()) {
			capabilities.setCapability("browserVersion", config.getBrowserVersion());
		}
		if (!config.getPlatform().isEmpty()) {
			capabilities.setCapability("platformName", config.getPlatform());
		}
		String args = get("browserArgs", "");
		if (!args.isEmpty()) {
			// browserArgs is split on runs of whitespace, so "--headless  --incognito" gives two
			// arguments; merging ChromeOptions brings Chrome's own browser name, so the next line
			// restores the profile's.
			capabilities.merge(new ChromeOptions().addArguments(args.split("\\s+")));
			capabilities.setBrowserName(config.getName());
		}
		config.setCapabilities(capabilities);
		return config;
	}

	public String getName() {
		return name;
	}
	public String getWebDriverUrl() {
		return get("webDriverUrl", "http://localhost:9515");
	}
	public Device.DeviceType getDeviceType() {
		// Upper-casing makes the value case-insensitive; any other name makes valueOf throw
		// IllegalArgumentException.
		return Device.DeviceType.valueOf(get("deviceType", "DESKTOP").toUpperCase());
	}
	public String getTestsFolder() {
		return get("testsFolder", "tests");
	}
	public boolean useGoogleSheets() {
		return is("useGoogleSheets");
	}
	public String getRedirectsSheetId() {
		return get("redirectsSheetId", "");
	}
	public String getLoginsSheetId() {
		return get("loginsSheetId", "");
	}
	public String getScreenshotsSheetId() {
		return get("screenshotsSheetId", "");
	}
	public boolean isRemote() {
		return is("remote");
	}
	public String getDataFileId() {
		return get("dataFileId", "");
	}
	public String getOutputFolderId() {
		return get("outputFolderId", "");
	}
	public boolean isDebug() {
		return is("debug");
	}
	public boolean isSheetPerSlot() {
		return is("sheetPerSlot");
	}
}
