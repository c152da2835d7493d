/*
 * Runs every test row of the profile's workbooks in one browser session and writes each executed
 * row's status into column F. Workbooks come either from a Google Drive folder or from .xlsx files
 * in a local folder. Each row becomes a TestContext handed to runStep, which looks the step up in
 * TestRegistry. One SheetRecorder is shared by all rows, and its counts feed the closing record
 * and the run summary.
 */
package unnamed;

import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

// The start: runs the profile's test workbooks in the browser, then writes the run's record and report.
public class Main {

	public static void main(String[] args) throws Exception {
		BrowserProfile profile = new BrowserProfile(args.length > 0 ? args[0] : "profile.properties");
		new File("output").mkdirs();
		File dataFile = new File("output/data.xlsx");
		// The local summary workbook is created once, holding only its header row; an existing
		// file is left as it is, and remote runs skip it.
		if (!profile.isRemote() && !dataFile.exists()) {
			XSSFWorkbook data = new XSSFWorkbook();
			MessageLogger.writeRow(data.createSheet(), 0, MessageLogger.summaryHeader);
			try (FileOutputStream out = new FileOutputStream(dataFile)) {
				data.write(out);
			}
			data.close();
		}
		MessageLogger logger = new MessageLogger(profile.getName());
		if (profile.useGoogleSheets() || profile.isRemote() || !profile.getOutputFolderId().isEmpty()) {
			GoogleDriveSheets.initialize(logger);
			// If initialization left the logger stopped, the run ends before any browser is
			// started.
			if (logger.isStopped()) {
				return;
			}
		}
		GoogleSheetTestRunner.registerTests();
		BrowserConfig config = profile.getBrowserConfig();
		String timestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		SheetRecorder recorder = new SheetRecorder(logger, profile, config.getName(), 0);
		if (profile.isRemote()) {
			SheetRecorder.findLastRow(logger, profile);
		}
		long start = System.currentTimeMillis();
		WebDriver driver = new RemoteWebDriver(new URL(profile.getWebDriverUrl()), config.getCapabilities());
		try {
			if (profile.useGoogleSheets()) {
				// the test workbooks are the spreadsheets in the Drive folder testsFolder
				for (String id : GoogleDriveSheets.listSpreadsheetIds(profile.getTestsFolder())) {
					Spreadsheet doc = GoogleDriveSheets.getSpreadsheet(id, true);
					List<ValueRange> ranges = GoogleDriveSheets.getAllSheetValues(doc, true);
					List<ValueRange> results = new ArrayList<>();
					for (int s = 0; s < ranges.size(); s++) {
						Sheet sheet = doc.getSheets().get(s);
						String title = sheet.getProperties().getTitle();
						List<List<Object>> rows = ranges.get(s).getValues();
						// Row 0 is the header, and rows run until the first whose third column is
						// empty. A sheet with no values has null rows and is skipped. Sheets and
						// value ranges are paired by position.
						for (int r = 1; rows != null && r < rows.size() && !ReportUtils.getCellText(rows.get(r), 2).isEmpty(); r++) {
							List<Object> row = rows.get(r);
							String testName = ReportUtils.getCellText(row, 0);
							// r is zero-based while sheet rows are one-based, so r = 1 writes to
							// F2, the same column index 5 used in the local branch.
							String cellRef = "F" + (r + 1);
							TestContext tc = new TestContext(driver, title, doc.getProperties().getTitle(), ReportUtils.getCellText(row, 1), doc, sheet, rows, ranges, r, testName,
									testName, ReportUtils.getCellText(row, 2), ReportUtils.getCellText(row, 3), cellRef, null, profile, recorder);
							TestStatus status = runStep(tc, ReportUtils.getCellText(row, 4), logger);
							if (status != null) {
								GoogleDriveSheets.addValueRange(results, title, cellRef, cellRef, Collections.singletonList(Collections.singletonList(status.toString())));
							}
						}
					}
					// Statuses are collected per spreadsheet and written in one batch after all of
					// its sheets have run.
					GoogleDriveSheets.writeValuesSafely(doc, results);
				}
			} else {
				File[] files = new File(profile.getTestsFolder()).listFiles();
				// Sorting by name fixes the order in which workbooks run.
				Arrays.sort(files);
				for (File file : files) {
					if (!file.getName().endsWith(".xlsx")) {
						continue;
					}
					XSSFWorkbook workbook;
					try (FileInputStream in = new FileInputStream(file)) {
						workbook = new XSSFWorkbook(in);
					}
					for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
						XSSFSheet sheet = workbook.getSheetAt(s);
						// countRows starts at row 0, header included, so endRow is the index of
						// the first row with an empty third column.
						int endRow = SheetRows.countRows(sheet, 2);
						for (int r = 1; r < endRow; r++) {
							Row row = SheetRows.getRow(sheet, r);
							String testName = SheetRows.getCellText(row, 0);
							TestContext tc = new TestContext(driver, sheet.getSheetName(), file.getName(), SheetRows.getCellText(row, 1), workbook, sheet, r, testName,
									testName, SheetRows.getCellText(row, 2), SheetRows.getCellText(row, 3), "F" + (r + 1), null, profile, recorder);
							TestStatus status = runStep(tc, SheetRows.getCellText(row, 4), logger);
							if (status != null) {
								SheetRows.getOrCreateCell(row, 5).setCellValue(status.toString());
							}
						}
					}
					// Results go to a copy under output with the same name; the source workbook is
					// not rewritten.
					try (FileOutputStream out = new FileOutputStream("output/" + file.getName())) {
						workbook.write(out);
					}
					workbook.close();
				}
			}
		} finally {
			driver.quit();
		}
		float elapsed = System.currentTimeMillis() - start;
		recorder.writeRecord(config.getDescription(), profile.getName(), elapsed);
		// Successes are records minus skips and retries, floored at zero: 10 records, 2 skips and
		// 1 retry give 7.
		int successCount = Math.max(0, recorder.getRecordCount() - recorder.getSkipCount() - recorder.getRetryCount());
		// Dividing the elapsed milliseconds by 1000 gives seconds for the summary.
		logger.addRunSummary(Arrays.asList(timestamp, config.getDescription(), profile.getName(), recorder.getRecordCount(), successCount,
				recorder.getRetryCount(), recorder.getSkipCount(), recorder.getFailCount(), elapsed / 1000.0));
		logger.write();
		if (!profile.getOutputFolderId().isEmpty()) {
			GoogleDriveSheets.uploadExcelAsSheet(profile.getOutputFolderId());
		}
	}

	// Runs one step row, or skips it when its devices leave out the profile's (null).
	private static TestStatus runStep(TestContext tc, String devices, MessageLogger logger) {
		// A row whose device list leaves out the profile's device counts as a skip and gets no
		// status cell.
		if (!ReportUtils.matchesDeviceFilter(tc, devices)) {
			tc.getReporter().incrementSkipCount();
			return null;
		}
		// Lower-casing and removing spaces matches the registry's key form, so "Click Button"
		// finds "clickbutton".
		BiFunction<TestContext, MessageLogger, TestStatus> step = TestRegistry.registry.get(tc.getStepName().toLowerCase().replace(" ", ""));
		if (step == null) {
			String msg = "Unknown step: " + tc.getStepName();
			// An unregistered step is reported as an ERROR, with its message as both the actual
			// value and the diff.
			return logger.report(tc, new ValueMismatch("ERROR", msg, msg));
		}
		return step.apply(tc, logger);
	}
}
