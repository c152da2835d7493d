package unnamed;

// The outcome of one test step.
public enum TestStatus {
	PASS, FAIL, ERROR
}
