package unnamed;

import com.github.romankh3.image.comparison.ImageComparisonUtil;

import java.awt.image.BufferedImage;
import java.io.File;

public class DiffImageWriter {

	// Saves the diff image as PNG.
	public static void write(File file, BufferedImage image) {
		ImageComparisonUtil.saveImage(file, image);
	}
}
