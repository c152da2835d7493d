package unnamed;

import com.github.romankh3.image.comparison.model.ImageComparisonResult;

import java.awt.image.BufferedImage;

public class ComparisonResult {
	private final ImageComparisonResult result;

	public ComparisonResult(ImageComparisonResult result) {
		this.result = result;
	}

	public ComparisonOutcome getOutcome() {
		return ComparisonOutcome.valueOf(result.getImageComparisonState().name());
	}
	public BufferedImage getDiffImage() {
		return result.getResult();
	}
}
