package unnamed;

// What a step found in place of what it expected; the type is "FAIL" or "ERROR".
public class ValueMismatch {
	private String type;
	private String actual;
	private String diff;

	public ValueMismatch(String type, String actual, String diff) {
		this.type = type;
		this.actual = actual;
		this.diff = diff;
	}

	public String getType() {
		return type;
	}
	public String getActual() {
		return actual;
	}
	public String getDiff() {
		return diff;
	}
}
