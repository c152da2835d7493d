package unnamed;

import org.openqa.selenium.WebDriver;

import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;
import ru.yandex.qatools.ashot.shooting.ShootingStrategy;

public class ScreenCaptureBuilder {
	private ShootingStrategy options = ShootingStrategies.simple();

	public ScreenCaptureBuilder withOptions(ShootingStrategy options) {
		this.options = options;
		return this;
	}

	// The whole page, as the driver shows it.
	public ScreenCapture fromDriver(WebDriver driver) {
		return new ScreenCapture(new AShot().shootingStrategy(options).takeScreenshot(driver).getImage());
	}
}
