/*
 * Runs Main end to end against pages served by Pages in a headless Chromium. Each test writes its
 * own step and data workbooks, then reads the output workbooks. runStep covers the common case of
 * one suite with a single step row and returns that row's Result cell. Data workbooks go in
 * tests/data, which is emptied after every test so one test's data never feeds another. Tests that
 * change Pages.color restore it in a finally block, because every later page request reads that
 * value.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Each job run through Main, as a user starts it, in headless Chromium.
class MainTest {
	/**
	 * Result is the sixth column, index 5, which runStep reads.
	 */
	static final String header = "Test|URL|Step|Expected|Devices|Result";

	@BeforeAll
	static void start() throws Exception {
		Pages.start();
		new File("shots").mkdirs();
	}

	@AfterEach
	void removeData() {
		for (File file : new File("tests/data").listFiles()) {
			file.delete();
		}
	}

	// Runs a workbook named after the test with one step row; returns the row's result.
	private static String runStep(String name, String step) throws Exception {
		Pages.workbook("suite-" + name + "/" + name + ".xlsx", "Steps", header, name + "|" + Pages.base + "/login|" + step + "|||");
		Main.main(new String[] { Pages.profile(name, "suite-" + name) });
		// Row 1 is the first step row below the header.
		return Pages.read("output/" + name + ".xlsx", "Steps").get(1).get(5);
	}

	@Test
	void testRedirectsPassesAndReportsAWrongLanding() throws Exception {
		String landing = Pages.base + "/landing";
		Pages.workbook("tests/data/redirects.xlsx", "Redirects", "From|To", Pages.base + "/start|" + landing);
		assertEquals("PASS", runStep("redirects", "Test Redirects"));

		// The second pair expects /land, but the server sends /start to /landing, so this row
		// fails.
		Pages.workbook("tests/data/redirects.xlsx", "Redirects", "From|To", Pages.base + "/start|" + landing, Pages.base + "/start|" + Pages.base + "/land");
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			assertEquals("FAIL", runStep("redirects", "Test Redirects"));
		} finally {
			System.setOut(console);
		}
		// the logged mismatch names the step's scenario, its URL, below the sheet
		assertTrue(log.toString().contains("\nSteps\n" + Pages.base + "/login\n"), log.toString());
		List<List<String>> errors = Pages.read("output/output.xlsx", "Error Report");
		assertEquals(2, errors.size());
		List<String> error = errors.get(1);
		// The Row column holds "3", the sheet row of the second redirect pair under its header.
		assertEquals("3", error.get(7));
		assertEquals("FAIL", error.get(8));
		assertEquals(landing, error.get(9));
		// The actual ".../landing" and the expected ".../land" agree through the whole of the
		// shorter text, so the first difference lies at that text's length.
		assertTrue(error.get(11).endsWith("index " + (Pages.base + "/land").length()), error.get(11));
	}

	@Test
	void captureScreenshotsWritesThePage() throws Exception {
		new File("shots/capture.png").delete();
		Pages.workbook("tests/data/screenshots.xlsx", "Shots", "URL|Image", Pages.base + "/page|shots/capture.png");
		assertEquals("PASS", runStep("capture", "capturescreenshots"));
		// The page is a zero-margin red block 300 pixels high, so pixel (10, 10) is red.
		assertEquals(Color.RED.getRGB(), ImageIO.read(new File("shots/capture.png")).getRGB(10, 10));
	}

	@Test
	void testScreenshotsMatchesItsBaselineAndFailsOnAChangedPage() throws Exception {
		Pages.workbook("tests/data/screenshots.xlsx", "Shots", "URL|Baseline|Actual", Pages.base + "/page|shots/baseline.png|shots/actual.png");
		Pages.workbook("suite-screens/screens.xlsx", "Steps", header, "baseline|x|capturescreenshots|||", "compare|x|testscreenshots|||");
		Main.main(new String[] { Pages.profile("screens", "suite-screens") });
		List<List<String>> steps = Pages.read("output/screens.xlsx", "Steps");
		// Row 2 is the second step, testscreenshots, which runs after the capture step.
		assertEquals("PASS", steps.get(2).get(5));

		File diff = new File("output/shots-baseline vs shots-actual.png");
		// Deleted first, so that the file existing afterwards shows the failing run wrote it.
		diff.delete();
		Pages.color = "blue";
		try {
			assertEquals("FAIL", runStep("changed", "testscreenshots"));
		} finally {
			Pages.color = "red";
		}
		assertTrue(diff.exists());

		// Same page and files as before, now with a value in the tenth column, Ignored. With it,
		// the blue page is expected to pass against the red baseline.
		Pages.workbook("tests/data/screenshots.xlsx", "Shots", "URL|Baseline|Actual|||||||Ignored",
				Pages.base + "/page|shots/baseline.png|shots/actual.png|||||||(0,0,4000,4000)");
		Pages.color = "blue";
		try {
			assertEquals("PASS", runStep("ignored", "testscreenshots"));
		} finally {
			Pages.color = "red";
		}
	}

	@Test
	void testLoginsChecksAGoodAndABadLogin() throws Exception {
		Pages.workbook("tests/data/logins.xlsx", "Logins", "Field|XPath|||Succeeds|User|Password|Text",
				"username|//input[@name='user']|||no|alice|secret",
				"password|//input[@name='pass']|||yes|alice|wrong",
				"submit|//button",
				"welcome|//p[@id='ok']");
		assertEquals("PASS", runStep("logins", "testlogins"));
		// Only the header row remains, so no mismatch was reported.
		assertEquals(1, Pages.read("output/output.xlsx", "Error Report").size());
	}

	@Test
	void startSkipsOtherDevicesReportsUnknownStepsAndRecordsTheRun() throws Exception {
		Pages.workbook("tests/data/redirects.xlsx", "Redirects", "From|To", Pages.base + "/start|" + Pages.base + "/landing");
		Pages.workbook("suite-start/start.xlsx", "Steps", header,
				"mobile only|x|testredirects||m|",
				"desktop|x|testredirects||d|",
				"unknown|x|no such step|||");
		// Removed so the record file holds only its header and this run's row.
		new File("output/data.xlsx").delete();
		Main.main(new String[] { Pages.profile("start", "suite-start", "sheetPerSlot=true") });

		List<List<String>> steps = Pages.read("output/start.xlsx", "Steps");
		// Five cells mean the skipped row got no Result cell.
		assertEquals(5, steps.get(1).size());
		assertEquals("PASS", steps.get(2).get(5));
		assertEquals("ERROR", steps.get(3).get(5));

		List<List<String>> data = Pages.read("output/data.xlsx", null);
		assertEquals(2, data.size());
		assertEquals("Timestamp", data.get(0).get(0));
		// Record is the profile's description. The other values are the profile name and the
		// Records, Successes, Retries, Skips and Failures counts.
		assertEquals(List.of("Test run", "start", "1", "0", "0", "1", "1"), data.get(1).subList(1, 8));
		// The same run also appears in Run Summaries; the comparison leaves out the timestamp.
		assertEquals(data.get(1).subList(1, 9), Pages.read("output/output.xlsx", "Run Summaries").get(1).subList(1, 9));
		// sheetPerSlot adds a sheet named chrome that also receives the error row. Index 9 is its
		// Actual column.
		assertEquals("Unknown step: no such step", Pages.read("output/output.xlsx", "chrome").get(1).get(9));
	}
}
