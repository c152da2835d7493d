/*
 * Writes log lines to the console and keeps report rows in memory until write turns them into one
 * workbook. The constructor creates the two fixed sheets. addSheet links a reporter slot to an
 * extra sheet. Each mismatch report then goes into Error Report and, when its slot has a sheet,
 * into that sheet as well. logFatal sets a flag that callers read through isStopped. Rows must
 * follow their header's column order, because write puts summaryHeader above Run Summaries and
 * errorHeader above every other sheet.
 */
package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

// The run's log, and its report: output/output.xlsx with "Run Summaries", "Error Report" and a sheet per slot that asks for one.
public class MessageLogger {
	public static final List<Object> summaryHeader = Arrays.asList("Timestamp", "Record", "Profile", "Records", "Successes", "Retries", "Skips", "Failures", "Seconds");
	private static final List<Object> errorHeader = Arrays.asList("Timestamp", "Profile", "File", "Sheet", "Test", "Step", "URL", "Row", "Type", "Actual", "Expected", "Diff");

	private final String profileName;
	private boolean stopped = false;
	/**
	 * Insertion order sets the sheet order in the workbook: Run Summaries, then Error Report, then
	 * slot sheets in the order they were added.
	 */
	private final Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
	private final Map<Integer, String> slotSheets = new HashMap<>();

	public MessageLogger(String profileName) {
		this.profileName = profileName;
		sheets.put("Run Summaries", new ArrayList<>());
		sheets.put("Error Report", new ArrayList<>());
	}

	public void log(String msg) {
		System.out.println(msg);
	}

	public void logError(String msg) {
		System.err.println(msg);
	}

	public void logFatal(String msg) {
		System.err.println(msg);
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Adding a name that already exists replaces that sheet's rows with a new empty list.
	 */
	public synchronized void addSheet(String sheetName, int slot) {
		slotSheets.put(slot, sheetName);
		sheets.put(sheetName, new ArrayList<>());
	}

	public synchronized void addRunSummary(List<Object> row) {
		sheets.get("Run Summaries").add(row);
	}

	public TestStatus report(TestContext tc, ValueMismatch mismatch) {
		return report(tc, mismatch, "");
	}

	public TestStatus report(TestContext tc, ValueMismatch mismatch, int dataRow) {
		return report(tc, mismatch, String.valueOf(dataRow));
	}

	/**
	 * Counts a failure on the reporter for every mismatch type, then returns the status the type
	 * names, so "FAIL" gives FAIL. A type other than PASS, FAIL or ERROR makes valueOf throw
	 * IllegalArgumentException, after the row has already been stored.
	 */
	public synchronized TestStatus report(TestContext tc, ValueMismatch mismatch, String note) {
		tc.getReporter().incrementFailCount();
		if (tc.getExcelSheet() != null) {
			log(ReportUtils.buildMismatchMessage(tc, mismatch));
		} else {
			log(tc.getFileName() + "\n" + tc.getSheetTitle() + "\n" + tc.getStepName() + "\nActual: " + mismatch.getActual() + "\nDiff: " + mismatch.getDiff());
		}
		// The same row object goes into both sheets. The note fills the Row column, so dataRow 3
		// becomes "3".
		List<Object> row = Arrays.asList(now(), profileName, tc.getFileName(), tc.getSheetTitle(), tc.getTestName(), tc.getStepName(), tc.getScenario(), note, mismatch.getType(), mismatch.getActual(), tc.getExpected(), mismatch.getDiff());
		sheets.get("Error Report").add(row);
		String slotSheet = slotSheets.get(tc.getReporter().getSlot());
		if (slotSheet != null) {
			sheets.get(slotSheet).add(row);
		}
		return TestStatus.valueOf(mismatch.getType());
	}

	/**
	 * Records checker messages that have no TestContext: urlChar fills Test, checkerNum fills Step
	 * and msg fills Actual. No fail count changes.
	 */
	public synchronized void report(String messageType, String urlChar, String urlStr, int checkerNum, String msg) {
		log(messageType + " " + urlStr + ": " + msg);
		sheets.get("Error Report").add(Arrays.asList(now(), profileName, "", "", urlChar, String.valueOf(checkerNum), urlStr, "", messageType, msg, "", ""));
	}

	// Writes output/output.xlsx, each sheet with its header row first.
	public synchronized void write() throws IOException {
		XSSFWorkbook workbook = new XSSFWorkbook();
		for (Map.Entry<String, List<List<Object>>> entry : sheets.entrySet()) {
			Sheet sheet = workbook.createSheet(entry.getKey());
			// Only the sheet named exactly "Run Summaries" gets summaryHeader. Data rows start at
			// index 1.
			writeRow(sheet, 0, entry.getKey().equals("Run Summaries") ? summaryHeader : errorHeader);
			for (int i = 0; i < entry.getValue().size(); i++) {
				writeRow(sheet, i + 1, entry.getValue().get(i));
			}
		}
		// The output folder must already exist, or FileOutputStream throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("output/output.xlsx")) {
			workbook.write(out);
		}
		workbook.close();
	}

	public static void writeRow(Sheet sheet, int rowIndex, List<Object> values) {
		Row row = SheetRows.getOrCreateRow(sheet, rowIndex);
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			// A Number becomes a numeric cell, so Integer 3 is stored as 3.0. Any other value is
			// stored as text.
			if (value instanceof Number) {
				SheetRows.getOrCreateCell(row, i).setCellValue(((Number) value).doubleValue());
			} else {
				SheetRows.getOrCreateCell(row, i).setCellValue(ReportUtils.toSafeString(value));
			}
		}
	}

	private static String now() {
		// Makes a new formatter on each call because SimpleDateFormat is not thread-safe. It uses
		// the local time zone.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}
}
