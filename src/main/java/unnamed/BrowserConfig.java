/*
 * Mutable holder for one browser setup: name, version, platform, description and Selenium
 * DesiredCapabilities, each read and written through a getter/setter pair.
 */
package unnamed;

import org.openqa.selenium.remote.DesiredCapabilities;

public class BrowserConfig {

	String name = "";
	String browserVersion = "";
	String platform = "";
	String description = "";
	/**
	 * Starts null, unlike the string fields, which start empty; getCapabilities returns whatever
	 * setCapabilities last stored.
	 */
	DesiredCapabilities capabilities;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBrowserVersion() {
		return this.browserVersion;
	}

	public void setBrowserVersion(String browserVersion) {
		this.browserVersion = browserVersion;
	}

	public String getPlatform() {
		return this.platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public DesiredCapabilities getCapabilities() {
		return this.capabilities;
	}

	public void setCapabilities(DesiredCapabilities dc) {
		this.capabilities = dc;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
