package unnamed;

import ru.yandex.qatools.ashot.shooting.ShootingStrategies;
import ru.yandex.qatools.ashot.shooting.ShootingStrategy;

// How aShot captures a whole page: viewports pasted together, header and footer cut from each.
public class CaptureOptions {

	public static ShootingStrategy create(int scrollTimeout, int headerToCut, int footerToCut) {
		return ShootingStrategies.viewportNonRetina(scrollTimeout, headerToCut, footerToCut);
	}

	public static ShootingStrategy create(int scrollTimeout, int headerToCut, int footerToCut, float devicePixelRatio) {
		return ShootingStrategies.viewportRetina(scrollTimeout, headerToCut, footerToCut, devicePixelRatio);
	}
}
