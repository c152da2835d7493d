package unnamed;

import com.github.romankh3.image.comparison.model.Rectangle;

// An area that screenshot comparison ignores.
public class Region extends Rectangle {

	public Region(int minX, int minY, int maxX, int maxY) {
		super(minX, minY, maxX, maxY);
	}
}
