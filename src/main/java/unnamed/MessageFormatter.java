package unnamed;

public class MessageFormatter {

	// Both values and the index of the first character where they differ.
	public static String formatMismatch(String expected, String actual) {
		int index = 0;
		while (index < expected.length() && index < actual.length() && expected.charAt(index) == actual.charAt(index)) {
			index++;
		}
		return "expected \"" + expected + "\" but was \"" + actual + "\", first difference at index " + index;
	}
}
