package unnamed;

import java.awt.image.BufferedImage;

import ru.yandex.qatools.ashot.Screenshot;

public class ScreenCapture extends Screenshot {

	public ScreenCapture(BufferedImage image) {
		super(image);
	}
}
