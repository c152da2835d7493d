/*
 * Static reporting helpers: make text usable in file names, read objects and list cells as strings
 * with empty text for null or missing values, build a multi-line mismatch message, and test a
 * profile's device type against a filter.
 */
package unnamed;

import java.util.List;

public class ReportUtils {

	public static String sanitizeFileName(String fileName) {
		// Dots are dropped and each of : \ / * ? | < > becomes a hyphen, so "v1.2:x" gives
		// "v12-x".
		return fileName.replace(".", "").replaceAll("[:\\\\/*?|<>]", "-");
	}

	public static String toSafeString(Object value) {
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	public static String getCellText(List<Object> row, int index) {
		if (row == null || row.size() <= index || row.get(index) == null) {
			return "";
		}
		return row.get(index).toString();
	}

	public static String buildMismatchMessage(TestContext context, ValueMismatch mismatch) {

		return context.getFileName() + "\n" + 
			   context.getExcelSheet().getSheetName() + "\n" + 
			   context.getScenario() + "\n" + 
			   context.getStepName() + "\n" + 
			   "Actual: " + mismatch.getActual() + "\n" + 
			   "Expected: " + context.getExpected() + "\n" + 
			   "Diff: " + mismatch.getDiff();
	}

	public static boolean matchesDeviceFilter(TestContext context, String filter) {
		Device.DeviceType deviceType = context.getProfile().getDeviceType();
		if (filter.contains("m") && deviceType == Device.DeviceType.MOBILE) {
			return true;
		}
		if (filter.contains("t") && deviceType == Device.DeviceType.TABLET) {
			return true;
		}
		if (filter.contains("d") && deviceType == Device.DeviceType.DESKTOP) {
			return true;
		}
		// A filter containing none of the letters m, t or d matches desktop only, so it behaves
		// like "d".
		if (!filter.contains("m") && !filter.contains("t") && !filter.contains("d") && deviceType == Device.DeviceType.DESKTOP) {
			return true;
		}
		return false;
	}
}
