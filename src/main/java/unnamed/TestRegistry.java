package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

// Step keywords (lower case, no spaces) and the steps they run.
public class TestRegistry {
	public static Map<String, BiFunction<TestContext, MessageLogger, TestStatus>> registry = new HashMap<>();
}
