package unnamed;

import com.github.romankh3.image.comparison.model.Rectangle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Compares a screenshot with its baseline through image-comparison.
public class ImageComparison {
	private final com.github.romankh3.image.comparison.ImageComparison comparison;

	public ImageComparison(String baselinePath, String actualPath) {
		comparison = new com.github.romankh3.image.comparison.ImageComparison(baselinePath, actualPath);
	}

	public void setThreshold(int threshold) {
		comparison.setThreshold(threshold);
	}
	public void setPadding(int padding) {
		comparison.setRectangleLineWidth(padding);
	}
	public void setOutputFile(File file) {
		comparison.setDestination(file);
	}
	public void setMaxDifferences(Integer maxDifferences) {
		comparison.setMaximalRectangleCount(maxDifferences);
	}
	public void setPixelTolerance(double pixelTolerance) {
		comparison.setPixelToleranceLevel(pixelTolerance);
	}
	public void enableIgnoreRegions(boolean fill, double opacity) {
		comparison.setExcludedRectangleFilling(fill, opacity);
	}
	public void setIgnoredRegions(List<Region> regions) {
		comparison.setExcludedAreas(new ArrayList<Rectangle>(regions));
	}

	public ComparisonResult compare() {
		return new ComparisonResult(comparison.compareImages());
	}
}
