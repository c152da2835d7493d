/*
 * Requests are answered without any look at the Authorization header, unlike the Google services,
 * which reject a missing or invalid access token.
 */
package unnamed;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.sheets.v4.model.BatchClearValuesRequest;
import com.google.api.services.sheets.v4.model.BatchClearValuesResponse;
import com.google.api.services.sheets.v4.model.BatchGetValuesResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesResponse;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.api.services.sheets.v4.model.UpdateValuesResponse;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

// Stand-in for Google's Sheets v4 and Drive v3 services: a small working replacement on localhost,
// for the calls that GoogleDriveSheets makes. It serves a folder: each <folder>/<driveFolderId>/<name>.xlsx
// is a spreadsheet with id and title <name> in Drive folder <driveFolderId> (names unique across folders).
// What callers change stays in memory while it runs. Sign-in is a stand-in too: on start it writes, when
// missing, ../Credentials/credentials.json and a finished sign-in for "user", so that no browser opens.
// Start it by hand with: GoogleApiStub <port> <folder>; point the program at it with -Dgoogle.rootUrl.
public class GoogleApiStub {
	private static final JsonFactory json = JacksonFactory.getDefaultInstance();

	private final Map<String, Spreadsheet> books = new LinkedHashMap<>();
	private final Map<String, String> parents = new HashMap<>();
	private final Map<String, Map<String, List<List<Object>>>> grids = new HashMap<>();
	private final Map<String, com.google.api.services.drive.model.File> uploads = new HashMap<>();
	private HttpServer server;
	private int nextId = 1;
	// Files a list call returns at most, as Drive's default page size; the rest follow by nextPageToken.
	int pageSize = 100;

	public static void main(String[] args) throws Exception {
		GoogleApiStub stub = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Google API stub on http://localhost:" + stub.getPort() + "/");
	}

	public static GoogleApiStub start(int port, File folder) throws IOException {
		GoogleApiStub stub = new GoogleApiStub();
		for (File driveFolder : folder.listFiles()) {
			for (File file : driveFolder.isDirectory() ? driveFolder.listFiles() : new File[0]) {
				if (file.getName().endsWith(".xlsx")) {
					String name = file.getName().replace(".xlsx", "");
					try (InputStream in = new FileInputStream(file)) {
						stub.load(name, name, driveFolder.getName(), in);
					}
				}
			}
		}
		writeSignIn();
		stub.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void writeSignIn() throws IOException {
		File folder = new File("../Credentials");
		folder.mkdirs();
		File secrets = new File(folder, "credentials.json");
		if (!secrets.exists()) {
			try (FileWriter out = new FileWriter(secrets)) {
				out.write("{\"installed\":{\"client_id\":\"stub-client\",\"client_secret\":\"stub-secret\",\"auth_uri\":\"http://localhost/auth\","
						+ "\"token_uri\":\"http://localhost/token\",\"redirect_uris\":[\"http://localhost\"]}}");
			}
		}
		FileDataStoreFactory store = new FileDataStoreFactory(new File(folder, "google api tokens"));
		if (StoredCredential.getDefaultDataStore(store).get("user") == null) {
			StoredCredential.getDefaultDataStore(store).set("user", new StoredCredential().setAccessToken("stub-token"));
		}
	}

	// Reads a workbook's sheets and cell texts into a new spreadsheet.
	private void load(String id, String title, String folderId, InputStream in) throws IOException {
		List<Sheet> sheets = new ArrayList<>();
		Map<String, List<List<Object>>> grid = new LinkedHashMap<>();
		DataFormatter formatter = new DataFormatter();
		try (Workbook workbook = new XSSFWorkbook(in)) {
			for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
				org.apache.poi.ss.usermodel.Sheet sheet = workbook.getSheetAt(s);
				sheets.add(new Sheet().setProperties(new SheetProperties().setSheetId(s).setTitle(sheet.getSheetName()).setIndex(s)));
				List<List<Object>> rows = new ArrayList<>();
				for (int r = 0; r <= sheet.getLastRowNum(); r++) {
					Row row = sheet.getRow(r);
					for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
						set(rows, r, c, row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)));
					}
				}
				grid.put(sheet.getSheetName(), rows);
			}
		}
		books.put(id, new Spreadsheet().setSpreadsheetId(id).setProperties(new SpreadsheetProperties().setTitle(title)).setSheets(sheets));
		parents.put(id, folderId);
		grids.put(id, grid);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			synchronized (this) {
				answer = json.toString(route(exchange));
			}
		} catch (Exception e) {
			status = e instanceof ApiError ? ((ApiError) e).code : 500;
			GoogleJsonError error = new GoogleJsonError();
			error.setCode(status);
			error.setMessage(e.toString());
			error.set("status", status == 404 ? "NOT_FOUND" : status == 400 ? "INVALID_ARGUMENT" : "INTERNAL");
			answer = json.toString(new GenericJson().set("error", error));
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object route(HttpExchange exchange) throws IOException, ApiError {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, List<String>> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] parts = pair.split("=", 2);
			query.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
		}
		InputStream body = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(body);
		}

		if (path.startsWith("/drive/v3/files") && method.equals("GET")) {
			// The q filter only matches an "'<folder>' in parents" clause as a substring. Any
			// other clause, such as mimeType or trashed, is ignored, whereas Drive applies the
			// whole query.
			return listFiles(query.get("q").get(0), query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken").get(0)) : 0);
		}
		// Only resumable uploads work: any request without upload_id is taken as a session start
		// and its body is read as file metadata. Drive also accepts simple and multipart uploads.
		// The content is always read as an xlsx workbook, whatever mimeType says.
		if (path.startsWith("/upload/drive/v3/files")) {
			if (!query.containsKey("upload_id")) {
				String uploadId = String.valueOf(nextId++);
				uploads.put(uploadId, json.fromInputStream(body, com.google.api.services.drive.model.File.class));
				exchange.getResponseHeaders().add("Location", "http://localhost:" + getPort() + path + "?uploadType=resumable&upload_id=" + uploadId);
				return new GenericJson();
			}
			com.google.api.services.drive.model.File metadata = uploads.remove(query.get("upload_id").get(0));
			String id = "upload" + nextId++;
			load(id, metadata.getName(), metadata.getParents().get(0), new ByteArrayInputStream(body.readAllBytes()));
			return new com.google.api.services.drive.model.File().setId(id).setName(metadata.getName()).setParents(metadata.getParents());
		}
		if (!path.startsWith("/v4/spreadsheets/")) {
			throw new ApiError(404, "No such method: " + path);
		}
		String rest = path.substring("/v4/spreadsheets/".length());
		String id = rest.split("[/:]")[0];
		Spreadsheet book = books.get(id);
		if (book == null) {
			throw new ApiError(404, "Requested entity was not found: " + id);
		}
		rest = rest.substring(id.length());
		if (rest.isEmpty()) {
			// Query parameters such as fields or includeGridData are ignored, and the whole stored
			// spreadsheet is returned. Sheets honours them.
			return book.setSpreadsheetUrl("http://localhost:" + getPort() + "/spreadsheets/d/" + id);
		}
		if (rest.equals(":batchUpdate")) {
			batchUpdate(id, json.fromInputStream(body, BatchUpdateSpreadsheetRequest.class));
			// The response carries no replies, unlike Sheets, whose addSheet reply gives the new
			// sheet's properties.
			return new BatchUpdateSpreadsheetResponse().setSpreadsheetId(id);
		}
		if (rest.equals("/values:batchGet")) {
			List<ValueRange> ranges = new ArrayList<>();
			for (String range : query.get("ranges")) {
				ranges.add(read(id, range));
			}
			return new BatchGetValuesResponse().setSpreadsheetId(id).setValueRanges(ranges);
		}
		if (rest.equals("/values:batchUpdate")) {
			for (ValueRange range : json.fromInputStream(body, BatchUpdateValuesRequest.class).getData()) {
				write(id, range.getRange(), range.getValues());
			}
			return new BatchUpdateValuesResponse().setSpreadsheetId(id);
		}
		if (rest.equals("/values:batchClear")) {
			List<String> ranges = json.fromInputStream(body, BatchClearValuesRequest.class).getRanges();
			for (String range : ranges) {
				int[] b = bounds(range);
				List<List<Object>> rows = grid(id, range);
				for (int r = b[0]; r <= b[2] && r < rows.size(); r++) {
					for (int c = b[1]; c <= b[3] && c < rows.get(r).size(); c++) {
						rows.get(r).set(c, "");
					}
				}
			}
			return new BatchClearValuesResponse().setSpreadsheetId(id).setClearedRanges(ranges);
		}
		if (rest.startsWith("/values/")) {
			String range = rest.substring("/values/".length());
			if (method.equals("PUT")) {
				write(id, range, json.fromInputStream(body, ValueRange.class).getValues());
				return new UpdateValuesResponse().setSpreadsheetId(id).setUpdatedRange(range);
			}
			return read(id, range);
		}
		throw new ApiError(404, "No such method: " + path);
	}

	private FileList listFiles(String q, int start) {
		List<com.google.api.services.drive.model.File> files = new ArrayList<>();
		for (String id : books.keySet()) {
			if (q.contains("'" + parents.get(id) + "' in parents")) {
				files.add(new com.google.api.services.drive.model.File().setId(id).setName(books.get(id).getProperties().getTitle())
						.setParents(Collections.singletonList(parents.get(id))));
			}
		}
		int end = Math.min(start + pageSize, files.size());
		return new FileList().setFiles(files.subList(start, end)).setNextPageToken(end < files.size() ? String.valueOf(end) : null);
	}

	private void batchUpdate(String id, BatchUpdateSpreadsheetRequest batch) throws ApiError {
		List<Sheet> sheets = books.get(id).getSheets();
		for (Request request : batch.getRequests()) {
			// Sheets rejects a duplicate title with 400. Here a second sheet of that title is
			// added, and its empty grid replaces the old one.
			if (request.getAddSheet() != null) {
				String title = request.getAddSheet().getProperties().getTitle();
				int sheetId = 0;
				for (Sheet sheet : sheets) {
					sheetId = Math.max(sheetId, sheet.getProperties().getSheetId() + 1);
				}
				sheets.add(new Sheet().setProperties(new SheetProperties().setSheetId(sheetId).setTitle(title).setIndex(sheets.size())));
				grids.get(id).put(title, new ArrayList<>());
			} else if (request.getDeleteSheet() != null) {
				Sheet sheet = sheet(id, request.getDeleteSheet().getSheetId());
				sheets.remove(sheet);
				grids.get(id).remove(sheet.getProperties().getTitle());
			} else if (request.getRepeatCell() != null) {
				sheet(id, request.getRepeatCell().getRange().getSheetId());
			}
		}
	}

	private Sheet sheet(String id, Integer sheetId) throws ApiError {
		for (Sheet sheet : books.get(id).getSheets()) {
			if (sheet.getProperties().getSheetId().equals(sheetId)) {
				return sheet;
			}
		}
		throw new ApiError(400, "No grid with id: " + sheetId);
	}

	private List<List<Object>> grid(String id, String range) throws ApiError {
		String title = range.split("!")[0].replaceAll("^'|'$", "");
		List<List<Object>> rows = grids.get(id).get(title);
		if (rows == null) {
			// An unknown title gives 404 here, while Sheets answers 400. A range with no title,
			// such as "A1:B2", is taken here as a title, whereas Sheets reads it on the first
			// sheet.
			throw new ApiError(404, "Unable to parse range: " + range);
		}
		return rows;
	}

	// The values in an A1 range, without trailing empty cells and rows, as Google answers them.
	private ValueRange read(String id, String range) throws ApiError {
		int[] b = bounds(range);
		List<List<Object>> rows = grid(id, range);
		List<List<Object>> values = new ArrayList<>();
		for (int r = b[0]; r <= b[2] && r < rows.size(); r++) {
			List<Object> row = new ArrayList<>();
			for (int c = b[1]; c <= b[3] && c < rows.get(r).size(); c++) {
				row.add(rows.get(r).get(c));
			}
			while (!row.isEmpty() && row.get(row.size() - 1).equals("")) {
				row.remove(row.size() - 1);
			}
			values.add(row);
		}
		while (!values.isEmpty() && values.get(values.size() - 1).isEmpty()) {
			values.remove(values.size() - 1);
		}
		return new ValueRange().setRange(range).setMajorDimension("ROWS").setValues(values.isEmpty() ? null : values);
	}

	/**
	 * valueInputOption is ignored: every value is stored as its String.valueOf text, so formulas
	 * are never evaluated as Sheets would with USER_ENTERED.
	 */
	private void write(String id, String range, List<List<Object>> values) throws ApiError {
		int[] b = bounds(range);
		List<List<Object>> rows = grid(id, range);
		for (int r = 0; values != null && r < values.size(); r++) {
			for (int c = 0; c < values.get(r).size(); c++) {
				set(rows, b[0] + r, b[1] + c, String.valueOf(values.get(r).get(c)));
			}
		}
	}

	private static void set(List<List<Object>> rows, int r, int c, Object value) {
		while (rows.size() <= r) {
			rows.add(new ArrayList<>());
		}
		while (rows.get(r).size() <= c) {
			rows.get(r).add("");
		}
		rows.get(r).set(c, value);
	}

	// First row, first column, last row and last column (0-based, inclusive) of "Sheet", "Sheet!A5", "Sheet!A5:I5" or "Sheet!A2:I".
	private static int[] bounds(String range) {
		int[] b = { 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE };
		if (!range.contains("!")) {
			return b;
		}
		String[] cells = range.substring(range.indexOf('!') + 1).split(":");
		String last = cells[cells.length - 1];
		for (int i = 0; i < 2; i++) {
			String cell = i == 0 ? cells[0] : last;
			String letters = cell.replaceAll("[0-9]", "");
			String digits = cell.replaceAll("[A-Za-z]", "");
			if (!letters.isEmpty()) {
				int col = 0;
				for (char ch : letters.toUpperCase().toCharArray()) {
					col = col * 26 + ch - 'A' + 1;
				}
				b[1 + 2 * i] = col - 1;
			}
			if (!digits.isEmpty()) {
				b[2 * i] = Integer.parseInt(digits) - 1;
			}
		}
		return b;
	}

	private static class ApiError extends Exception {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
