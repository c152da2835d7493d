/*
 * Gives the run a screenshot-capable driver and element lookups that can optionally wait.
 */
package unnamed;

import java.time.Duration;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Device {

	public enum DeviceType {
		DESKTOP, MOBILE, TABLET
	}

	// The driver that screenshots are taken with.
	public static WebDriver applyDevice(WebDriver driver) {
		// Augmenter adds interfaces such as TakesScreenshot that the remote session supports.
		return new Augmenter().augment(driver);
	}

	// The element, waited for only when asked.
	public static WebElement findElement(WebDriver driver, By by, boolean wait) {
		if (wait) {
			// Waits up to ten seconds for the element to be present, throwing TimeoutException if
			// it never appears.
			return new WebDriverWait(driver, Duration.ofSeconds(10)).until(ExpectedConditions.presenceOfElementLocated(by));
		}
		return driver.findElement(by);
	}
}
