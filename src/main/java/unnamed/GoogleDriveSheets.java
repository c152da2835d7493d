/*
 * Wraps Google Drive and Google Sheets v4 calls in static helpers that read, write, clear, add and
 * delete sheet content, list the spreadsheets in a Drive folder, and upload a local workbook as a
 * new Google Sheet with formatted header rows. initialize must run first because it stores the
 * logger and builds the shared drive and sheets clients that every other method uses. Several
 * helpers take a tryAgain flag. On a GoogleJsonResponseException they wait 30 seconds and call
 * themselves once more with the flag false, so each call makes at most two attempts. Writes can be
 * queued as ValueRange objects with addValueRange and sent in one request through
 * writeValuesSafely.
 */
package unnamed;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.SheetsScopes;
import com.google.api.services.sheets.v4.model.AddSheetRequest;
import com.google.api.services.sheets.v4.model.BatchClearValuesRequest;
import com.google.api.services.sheets.v4.model.BatchGetValuesResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.CellFormat;
import com.google.api.services.sheets.v4.model.Color;
import com.google.api.services.sheets.v4.model.DeleteSheetRequest;
import com.google.api.services.sheets.v4.model.GridRange;
import com.google.api.services.sheets.v4.model.RepeatCellRequest;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.TextFormat;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleDriveSheets {

	private static final String applicationName = "StreamLineQA Automation";
	private static final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
	/**
	 * Both paths are relative, so they resolve against the process working directory. The token
	 * directory holds the stored OAuth credential between runs.
	 */
	private static final String tokensDirectoryPath = "../Credentials/google api tokens";
	private static final List<String> scopes = Arrays.asList(SheetsScopes.SPREADSHEETS, DriveScopes.DRIVE);
	private static final String credentialsFilePath = "../Credentials/credentials.json";
	
	/**
	 * 30000 ms is the single 30-second wait before the one retry that the tryAgain methods make.
	 */
	private static final int retryDelayMs = 30000;

	/**
	 * Shared by every method. It stays null until initialize succeeds, so calls made before that
	 * fail with a NullPointerException.
	 */
	private static Drive drive;
	private static Sheets sheets;

	/**
	 * Set by initialize. getCellValue and writeValuesSafely report errors through it.
	 */
	private static MessageLogger logger;

	/**
	 * Builds both clients on one HTTP transport. Each builder calls authorize separately, and the
	 * OAuth token saved in the token directory by the first call is normally loaded again by the
	 * second, so the browser step normally happens at most once.
	 */
	public static void initialize(MessageLogger m) {
		logger = m;
		try {
			final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
			// The system property google.rootUrl can point the client at another endpoint. Without
			// it, the library's default Drive URL is used.
			drive = new Drive.Builder(HTTP_TRANSPORT, jsonFactory, authorize(HTTP_TRANSPORT)).setApplicationName(applicationName).setRootUrl(System.getProperty("google.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
			sheets = new Sheets.Builder(HTTP_TRANSPORT, jsonFactory, authorize(HTTP_TRANSPORT)).setApplicationName(applicationName).setRootUrl(System.getProperty("google.rootUrl", Sheets.DEFAULT_ROOT_URL)).build();
		} catch (Exception e) {
			// The failure is logged and not rethrown. The client fields keep their previous
			// values, so later calls fail instead.
			e.printStackTrace();
			logger.logFatal("ERROR connecting to google drive service: " + e.toString());
		}
	}

	/**
	 * Loads the client secrets from the credentials file. It then returns the stored credential
	 * for the key "user" from the token directory or, if none is stored, runs the browser
	 * authorization-code flow.
	 */
	private static Credential authorize(NetHttpTransport HTTP_TRANSPORT) throws IOException {
		InputStream in = new FileInputStream(new File(credentialsFilePath));
		GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(jsonFactory, new InputStreamReader(in));
		// Offline access asks Google for a refresh token, so the stored credential can be renewed
		// without asking the user again.
		GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, jsonFactory, clientSecrets, scopes).setDataStoreFactory(new FileDataStoreFactory(new File(tokensDirectoryPath))).setAccessType("offline").build();
		// The OAuth redirect lands on a local server on fixed port 8888, so that port must be free
		// during the browser step.
		LocalServerReceiver receiver = new LocalServerReceiver.Builder().setPort(8888).build();
		return new AuthorizationCodeInstalledApp(flow, receiver).authorize("user");
	}

	/**
	 * Returns the full spreadsheet metadata, including its sheets and their IDs, which
	 * deleteSheet, replaceSheetsWith and getAllSheetValues rely on.
	 */
	public static Spreadsheet getSpreadsheet(String id, boolean tryAgain) throws IOException {
		try {
			return sheets.spreadsheets().get(id).execute();
		} catch (GoogleJsonResponseException e) {
			if (!tryAgain) {
				throw e;
			} else {
				try {
					System.out.println(">>> Out of Google API requests. Trying again in 30 seconds...");
					Thread.sleep(retryDelayMs);
				} catch (Exception e1) {
				}
				// Passing false makes the second attempt rethrow on failure, so the recursion
				// never goes deeper than one retry. An interrupted sleep is ignored and the retry
				// still runs.
				return getSpreadsheet(id, false);
			}
		}
	}

	/**
	 * Follows nextPageToken until the API stops returning one, collecting IDs across every page.
	 * It returns an empty list when the folder holds no spreadsheets.
	 */
	public static List<String> listSpreadsheetIds(String folderId) throws IOException {
		List<String> spreadsheetIds = new ArrayList<String>();
		String pageToken = null;
		do {
			// The query keeps only non-trashed Google Sheets files whose parents include folderId.
			// The response asks for name and parents as well, but only the ID is used.
			FileList result = drive.files().list().setQ(String.format("'%s' in parents and trashed = false and mimeType = 'application/vnd.google-apps.spreadsheet'", folderId)).setSpaces("drive").setFields("nextPageToken, files(id, name, parents)").setPageToken(pageToken).execute();
			List<com.google.api.services.drive.model.File> files = result.getFiles();
			// A page can come back with no files list at all, so null is skipped rather than
			// iterated.
			if (files != null) {
				for (com.google.api.services.drive.model.File file : files) {
					spreadsheetIds.add(file.getId());
				}
			}
			pageToken = result.getNextPageToken();
		} while (pageToken != null);
		return spreadsheetIds;
	}

	/**
	 * Builds an A1 range from the sheet title and one or two cells. For example, ("Data", "B2",
	 * null) gives "Data!B2", and ("Data", "A1", "C3") gives "Data!A1:C3".
	 */
	public static List<List<Object>> getCellRange(String id, String sheetTitle, String cell1, String cell2, boolean tryAgain) throws IOException {
		String range;
		if (cell2 == null || cell2.length() == 0)
			range = sheetTitle + "!" + cell1;
		else
			range = sheetTitle + "!" + cell1 + ":" + cell2;
		try {
			// The API omits values for a range with no data, so the result can be null instead of
			// an empty list.
			return sheets.spreadsheets().values().get(id, range).execute().getValues();
		} catch (GoogleJsonResponseException e) {
			if (!tryAgain) {
				throw e;
			} else {
				try {
					System.out.println(">>> Out of Google API requests. Trying again in 30 seconds...");
					Thread.sleep(retryDelayMs);
				} catch (Exception e1) {
				}
				return getCellRange(id, sheetTitle, cell1, cell2, false);
			}
		}
	}

	/**
	 * Reads one cell with retry. A blank or missing cell returns "", while a failure while reading
	 * the returned value is logged and returns null, so callers can tell blank from error.
	 */
	public static String getCellValue(Spreadsheet spreadsheet, String sheetTitle, String cell) throws IOException {
		List<List<Object>> values = getCellRange(spreadsheet.getSpreadsheetId(), sheetTitle, cell, null, true);
		try {
			if (values == null || values.size() == 0 || values.get(0) == null || values.get(0).size() == 0)
				return "";
			return values.get(0).get(0).toString();
		} catch (Exception e) {
			logger.logError("ERROR: Cell does not exist. File = " + spreadsheet.getProperties().getTitle() + " Sheet = " + sheetTitle + " Cell = " + cell);
			return null;
		}
	}

	/**
	 * Overwrites the rectangle from topLeft to bottomRight. For example, ("Data", "A2", "C4")
	 * targets "Data!A2:C4", and values holds rows of columns within it.
	 */
	public static void writeCells(Spreadsheet doc, List<List<Object>> values, String sheetTitle, String topLeft, String bottomRight, boolean tryAgain) throws IOException {
		try {
			String spreadsheetId = doc.getSpreadsheetId();
			String range = sheetTitle + "!" + topLeft + ":" + bottomRight;
			ValueRange body = new ValueRange().setValues(values);
			// With USER_ENTERED, values are parsed as if typed into the cell, so numbers, dates
			// and formulas are interpreted instead of stored as plain text.
			sheets.spreadsheets().values().update(spreadsheetId, range, body).setValueInputOption("USER_ENTERED").execute();
		} catch (GoogleJsonResponseException e) {
			if (!tryAgain) {
				throw e;
			} else {
				try {
					System.out.println(">>> Out of Google API requests. Trying again in 30 seconds...");
					Thread.sleep(retryDelayMs);
				} catch (Exception e1) {
				}
				writeCells(doc, values, sheetTitle, topLeft, bottomRight, false);
			}
		}
	}

	/**
	 * Uploads output/output.xlsx into the folder and asks Drive to convert it, then centers and
	 * colors the first row of known report sheets in a single batch request. None of these calls
	 * retry.
	 */
	public static void uploadExcelAsSheet(String folderId) throws IOException {
		System.out.println(">>> Converting output excel file to google sheet...");

		com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		fileMetadata.setParents(Collections.singletonList(folderId));
		// The name is "output-" plus local time in the pattern yyyy/MM/dd HH:mm:ss.
		fileMetadata.setName("output-" + dateFormat.format(date));
		// The target type is a Google spreadsheet while the content is declared as xlsx, which
		// makes Drive convert the upload instead of storing the Excel file as is.
		fileMetadata.setMimeType("application/vnd.google-apps.spreadsheet");

		java.io.File filePath = new java.io.File("output/output.xlsx");
		FileContent mediaContent = new FileContent("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", filePath);
		com.google.api.services.drive.model.File file = drive.files().create(fileMetadata, mediaContent).setFields("id, parents").execute();

		// GridRange needs numeric sheet IDs, not titles, so the new spreadsheet is fetched to map
		// each title to its ID.
		Spreadsheet spreadsheet = sheets.spreadsheets().get(file.getId()).execute();
		Map<String, Integer> sheetIds = new HashMap<>();
		for (Sheet sheet : spreadsheet.getSheets()) {
			sheetIds.put(sheet.getProperties().getTitle(), sheet.getProperties().getSheetId());
		}

		List<Request> requests = new ArrayList<>();
		BatchUpdateSpreadsheetRequest batchUpdate = new BatchUpdateSpreadsheetRequest();

		// Format the header row of each report sheet
		requests.add(new Request().setRepeatCell(new RepeatCellRequest().setCell(new CellData().setUserEnteredFormat(new CellFormat().setHorizontalAlignment("CENTER").setTextFormat(new TextFormat().setForegroundColor(new Color().setRed(1f).setGreen(1f).setBlue(1f))).setBackgroundColor(new Color().setRed(0f).setGreen(0f).setBlue(0f))))
				.setRange(new GridRange().setSheetId(sheetIds.get("Run Summaries")).setStartRowIndex(0).setEndRowIndex(1).setStartColumnIndex(0).setEndColumnIndex(9)).setFields("userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)")));

		// The same white-on-black centered header as above, over twelve columns. These two sheets
		// are formatted without a presence check, whereas the sheets below are formatted only if
		// present. Row indexes 0 to 1 select just the first row, since end indexes are exclusive.
		requests.add(new Request().setRepeatCell(new RepeatCellRequest().setCell(new CellData().setUserEnteredFormat(new CellFormat().setHorizontalAlignment("CENTER").setTextFormat(new TextFormat().setForegroundColor(new Color().setRed(1f).setGreen(1f).setBlue(1f))).setBackgroundColor(new Color().setRed(0f).setGreen(0f).setBlue(0f))))
				.setRange(new GridRange().setSheetId(sheetIds.get("Error Report")).setStartRowIndex(0).setEndRowIndex(1).setStartColumnIndex(0).setEndColumnIndex(12)).setFields("userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)")));

		// Only text color and alignment are in the field mask, so any existing background stays.
		// The header text is set to black, and the column end index is 18278, exclusive.
		if (sheetIds.containsKey("Granular Test Report")) {
			requests.add(new Request()
					.setRepeatCell(new RepeatCellRequest()
							.setCell(new CellData()
									.setUserEnteredFormat(new CellFormat()
											.setHorizontalAlignment("CENTER")
											.setTextFormat(new TextFormat()
													.setForegroundColor(new Color().setRed(0f).setGreen(0f).setBlue(0f)))))
							.setRange(new GridRange()
									.setSheetId(sheetIds.get("Granular Test Report"))
									.setStartRowIndex(0).setEndRowIndex(1)
									.setStartColumnIndex(0).setEndColumnIndex(18278))
							.setFields("userEnteredFormat(textFormat,horizontalAlignment)")));
		}
		
		// The ADA header spans four columns, while the two sheets below span five.
		if (sheetIds.containsKey("ADA Summary")) {
			requests.add(new Request().setRepeatCell(new RepeatCellRequest().setCell(new CellData().setUserEnteredFormat(new CellFormat().setHorizontalAlignment("CENTER").setTextFormat(new TextFormat().setForegroundColor(new Color().setRed(1f).setGreen(1f).setBlue(1f))).setBackgroundColor(new Color().setRed(0f).setGreen(0f).setBlue(0f))))
					.setRange(new GridRange().setSheetId(sheetIds.get("ADA Summary")).setStartRowIndex(0).setEndRowIndex(1).setStartColumnIndex(0).setEndColumnIndex(4)).setFields("userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)")));
		}
		
		if (sheetIds.containsKey("ADA Errors")) {
			requests.add(new Request().setRepeatCell(new RepeatCellRequest().setCell(new CellData().setUserEnteredFormat(new CellFormat().setHorizontalAlignment("CENTER").setTextFormat(new TextFormat().setForegroundColor(new Color().setRed(1f).setGreen(1f).setBlue(1f))).setBackgroundColor(new Color().setRed(0f).setGreen(0f).setBlue(0f))))
					.setRange(new GridRange().setSheetId(sheetIds.get("ADA Errors")).setStartRowIndex(0).setEndRowIndex(1).setStartColumnIndex(0).setEndColumnIndex(5)).setFields("userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)")));
		}
		
		if (sheetIds.containsKey("ADA Warnings")) {
			requests.add(new Request().setRepeatCell(new RepeatCellRequest().setCell(new CellData().setUserEnteredFormat(new CellFormat().setHorizontalAlignment("CENTER").setTextFormat(new TextFormat().setForegroundColor(new Color().setRed(1f).setGreen(1f).setBlue(1f))).setBackgroundColor(new Color().setRed(0f).setGreen(0f).setBlue(0f))))
					.setRange(new GridRange().setSheetId(sheetIds.get("ADA Warnings")).setStartRowIndex(0).setEndRowIndex(1).setStartColumnIndex(0).setEndColumnIndex(5)).setFields("userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)")));
		}

		batchUpdate.setRequests(requests);
		// All requests go in one batch and are applied in list order.
		sheets.spreadsheets().batchUpdate(file.getId(), batchUpdate).execute();

		// Prints the URL of the converted spreadsheet as returned by the earlier fetch.
		System.out.println(">>> " + spreadsheet.getSpreadsheetUrl());
	}

	/**
	 * range is A1 notation including the sheet title, such as "Data!A2:Z". batchClear removes only
	 * values and keeps formatting. There is no retry.
	 */
	public static void clearRange(Spreadsheet spreadsheet, String range) throws IOException {
		String spreadsheetId = spreadsheet.getSpreadsheetId();
		List<String> ranges = new ArrayList<String>();
		ranges.add(range);
		BatchClearValuesRequest body = new BatchClearValuesRequest();
		body.setRanges(ranges);
		sheets.spreadsheets().values().batchClear(spreadsheetId, body).execute();
	}

	/**
	 * Takes the numeric sheet ID, not the title, as found in the spreadsheet's sheet properties.
	 */
	public static void deleteSheet(Spreadsheet doc, Integer sheetId) throws IOException {
		DeleteSheetRequest deleteSheetRequest = new DeleteSheetRequest().setSheetId(sheetId);
		BatchUpdateSpreadsheetRequest batchUpdateSpreadsheetRequest = new BatchUpdateSpreadsheetRequest().setRequests(Collections.singletonList(new Request().setDeleteSheet(deleteSheetRequest)));
		sheets.spreadsheets().batchUpdate(doc.getSpreadsheetId(), batchUpdateSpreadsheetRequest).execute();
	}

	/**
	 * The new sheet gets the given title. The API rejects a title that already exists in the
	 * spreadsheet.
	 */
	public static void addSheet(Spreadsheet doc, String sheetName) throws IOException {
		AddSheetRequest addSheetRequest = new AddSheetRequest().setProperties(new SheetProperties().setTitle(sheetName));
		BatchUpdateSpreadsheetRequest batchUpdateSpreadsheetRequest = new BatchUpdateSpreadsheetRequest().setRequests(Collections.singletonList(new Request().setAddSheet(addSheetRequest)));
		sheets.spreadsheets().batchUpdate(doc.getSpreadsheetId(), batchUpdateSpreadsheetRequest).execute();
	}

	/**
	 * Adds the new sheet first, then deletes every sheet listed in doc, because a spreadsheet
	 * cannot be left with no sheets. All requests are sent in one ordered batch. The sheet list
	 * comes from doc as it was fetched, so it must be current.
	 */
	public static void replaceSheetsWith(Spreadsheet doc, String newSheetName) throws IOException {
		List<Request> requests = new ArrayList<>();
		requests.add(new Request().setAddSheet(new AddSheetRequest().setProperties(new SheetProperties().setTitle(newSheetName))));
		for (Sheet sheet : doc.getSheets()) {
			requests.add(new Request().setDeleteSheet(new DeleteSheetRequest().setSheetId(sheet.getProperties().getSheetId())));
		}
		BatchUpdateSpreadsheetRequest body = new BatchUpdateSpreadsheetRequest().setRequests(requests);
		sheets.spreadsheets().batchUpdate(doc.getSpreadsheetId(), body).execute();
	}

	public static List<ValueRange> getAllSheetValues(Spreadsheet doc, boolean tryAgain) throws IOException {
		List<String> ranges = new ArrayList<String>();
		String spreadsheetId = doc.getSpreadsheetId();
		for (Sheet sheet : doc.getSheets()) {
			// A bare sheet title as a range means the whole used area of that sheet.
			ranges.add(sheet.getProperties().getTitle());
		}
		try {
			List<ValueRange> res = sheets.spreadsheets().values().batchGet(spreadsheetId).setRanges(ranges).execute().getValueRanges();
			// An empty list is returned instead of null, so callers can iterate without a check.
			return res == null ? new ArrayList<ValueRange>() : res;
		} catch (GoogleJsonResponseException e) {
			if (!tryAgain) {
				throw e;
			} else {
				try {
					System.out.println(">>> Out of Google API requests. Trying again in 30 seconds...");
					Thread.sleep(retryDelayMs);
				} catch (Exception e1) {
				}
				return getAllSheetValues(doc, false);
			}
		}
	}

	/**
	 * Sends every queued ValueRange in one request, each with its own range. Values are parsed as
	 * USER_ENTERED.
	 */
	public static void batchWriteValues(Spreadsheet doc, List<ValueRange> data, boolean tryAgain) throws IOException {
		String spreadsheetId = doc.getSpreadsheetId();
		try {
			sheets.spreadsheets().values().batchUpdate(spreadsheetId, new BatchUpdateValuesRequest().setValueInputOption("USER_ENTERED").setData(data)).execute();
		} catch (GoogleJsonResponseException e) {
			if (!tryAgain) {
				throw e;
			} else {
				try {
					System.out.println(">>> Out of Google API requests. Trying again in 30 seconds...");
					Thread.sleep(retryDelayMs);
				} catch (Exception e1) {
				}
				batchWriteValues(doc, data, false);
			}
		}
	}

	/**
	 * An empty queue makes no request. Any failure, including the retried one, is logged and
	 * swallowed, and the queue itself is not cleared here.
	 */
	public static void writeValuesSafely(Spreadsheet doc, List<ValueRange> queue) {
		if (queue.isEmpty())
			return;
		try {
			batchWriteValues(doc, queue, true);
		} catch (Exception e) {
			logger.logError("ERROR writing to google sheets for File = " + doc.getProperties().getTitle());
		}
	}

	/**
	 * Appends one pending write to ranges. For example, ("Data", "A1", "C3", v) gives
	 * "Data!A1:C3", while a null or empty cell on either side falls back to the bare sheet title,
	 * "Data".
	 */
	public static void addValueRange(List<ValueRange> ranges, String sheetName, String fromCell, String toCell, List<List<Object>> values) {
		String finalRange;
		if (fromCell == null || toCell == null || fromCell.isEmpty() || toCell.isEmpty()) {
			finalRange = sheetName;
		} else {
			finalRange = sheetName + "!" + fromCell + ":" + toCell;
		}
		ValueRange vr = new ValueRange();
		vr.setRange(finalRange);
		vr.setValues(values);

		ranges.add(vr);
	}
}
