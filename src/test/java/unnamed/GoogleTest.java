/*
 * Runs whole jobs through Main with the Google API root pointed at a local server that serves the
 * workbooks under drive/, then reads the results back through GoogleDriveSheets. The BeforeAll
 * method writes every workbook before the server starts, because the server loads the folder only
 * when it starts. All tests share one server, so changes one test makes stay visible to later
 * tests. The only setting a test changes directly is pageSize.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The Google paths, run through Main against the Sheets and Drive stand-in in stubs/.
class GoogleTest {
	private static GoogleApiStub stub;

	@BeforeAll
	static void start() throws Exception {
		Pages.start();
		Pages.workbook("drive/suite/steps.xlsx", "Steps", MainTest.header, "landing|x|testredirects|||");
		Pages.workbook("drive/suite/more.xlsx", "Steps", MainTest.header, "landing|x|testredirects|||");
		// The file name becomes the spreadsheet id "redirects", which the first test's profile
		// names.
		Pages.workbook("drive/data/redirects.xlsx", "Redirects", "From|To", Pages.base + "/start|" + Pages.base + "/landing");
		// An earlier run already fills row 2, so the new record must land in row 3.
		Pages.workbook("drive/records/record.xlsx", "Records", "Timestamp|Record|Profile|Records|Successes|Retries|Skips|Failures|Seconds",
				"2026/01/01 00:00:00|Earlier run|old|1|1|0|0|0|1.5");
		Pages.workbook("drive/scratch/scratch.xlsx", "Sheet1", "a|b");
		Pages.workbook("local/unknown.xlsx", "Steps", MainTest.header, "unknown|x|no such step|||");
		stub = GoogleApiStub.start(0, new File("drive"));
		// Set after start because port 0 lets the server choose any free port.
		System.setProperty("google.rootUrl", "http://localhost:" + stub.getPort() + "/");
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	private static List<String> titles(String id) throws Exception {
		List<String> titles = new ArrayList<>();
		for (Sheet sheet : GoogleDriveSheets.getSpreadsheet(id, false).getSheets()) {
			titles.add(sheet.getProperties().getTitle());
		}
		return titles;
	}

	@Test
	void googleSourcedRunWritesTheStepResultBack() throws Exception {
		// With one file per page, both workbooks in folder suite are found only if the listing
		// follows nextPageToken. The size is then reset so the other tests get a single page.
		stub.pageSize = 1;
		Main.main(new String[] { Pages.profile("google", "suite", "useGoogleSheets=true", "redirectsSheetId=redirects") });
		stub.pageSize = 100;
		// F2 is the Result cell of the first step row.
		assertEquals("PASS", GoogleDriveSheets.getCellValue(GoogleDriveSheets.getSpreadsheet("steps", false), "Steps", "F2"));
		assertEquals("PASS", GoogleDriveSheets.getCellValue(GoogleDriveSheets.getSpreadsheet("more", false), "Steps", "F2"));
	}

	@Test
	void remoteRecordGoesBelowTheLastRow() throws Exception {
		Main.main(new String[] { Pages.profile("remote", "local", "remote=true", "dataFileId=record") });
		List<List<Object>> rows = GoogleDriveSheets.getCellRange("record", "Records", "A2", "I", false);
		// Reads rows from A2 down, which holds the earlier run and this one.
		assertEquals(2, rows.size());
		assertEquals(List.of("Test run", "remote", "0", "0", "0", "0", "1"), rows.get(1).subList(1, 8));
	}

	@Test
	void reportIsUploadedToTheOutputFolder() throws Exception {
		// The uploaded report's id is not known in advance, so it is found by listing the folder.
		Main.main(new String[] { Pages.profile("upload", "local", "outputFolderId=reports") });
		List<String> ids = GoogleDriveSheets.listSpreadsheetIds("reports");
		assertEquals(1, ids.size());
		assertEquals(List.of("Run Summaries", "Error Report"), titles(ids.get(0)));
		// J2 is the Actual cell of the first error row.
		assertEquals("Unknown step: no such step", GoogleDriveSheets.getCellRange(ids.get(0), "Error Report", "J2", null, false).get(0).get(0));
	}

	@Test
	void sheetCallsChangeWhatReadsBack() throws Exception {
		GoogleDriveSheets.initialize(new MessageLogger("calls"));
		Spreadsheet doc = GoogleDriveSheets.getSpreadsheet("scratch", false);
		GoogleDriveSheets.writeCells(doc, List.of(List.of("1", "2"), List.of("3", "4")), "Sheet1", "B2", "C3", false);
		GoogleDriveSheets.clearRange(doc, "Sheet1!B2:B3");
		// Clearing B2:B3 leaves "" in column B while column C keeps 2 and 4. The read drops only
		// trailing blanks, so the leading blanks stay.
		assertEquals(List.of(List.of("a", "b"), List.of("", "", "2"), List.of("", "", "4")), GoogleDriveSheets.getCellRange("scratch", "Sheet1", "A1", "C3", false));

		GoogleDriveSheets.addSheet(doc, "Extra");
		assertEquals(List.of("Sheet1", "Extra"), titles("scratch"));
		GoogleDriveSheets.replaceSheetsWith(GoogleDriveSheets.getSpreadsheet("scratch", false), "Fresh");
		assertEquals(List.of("Fresh"), titles("scratch"));
		GoogleDriveSheets.addSheet(doc, "Gone");
		Spreadsheet changed = GoogleDriveSheets.getSpreadsheet("scratch", false);
		// A fresh fetch is needed to learn the id of the added sheet, which is taken here as the
		// second sheet.
		GoogleDriveSheets.deleteSheet(changed, changed.getSheets().get(1).getProperties().getSheetId());
		assertEquals(List.of("Fresh"), titles("scratch"));

		// An unknown spreadsheet id comes back as a 404 error response.
		assertEquals(404, assertThrows(GoogleJsonResponseException.class, () -> GoogleDriveSheets.getSpreadsheet("missing", false)).getStatusCode());
	}
}
