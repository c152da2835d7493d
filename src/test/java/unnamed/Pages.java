/*
 * Holds fixtures shared by both test classes. start brings up, once per JVM, an HTTP server on a
 * free localhost port and a ChromeDriver service. profile writes a properties file that points
 * Main at that driver. workbook and read write and read single-sheet xlsx files holding cell text
 * only. base and color are static, so every test sees the same server and whatever color was last
 * set.
 */
package unnamed;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.chrome.ChromeDriverService;

// Pages served on localhost, a ChromeDriver, and workbooks and profiles for the tests.
class Pages {
	static String base;
	/**
	 * Read on each /page request, so a test can change the page between runs.
	 */
	static String color = "red";
	private static ChromeDriverService service;

	static synchronized void start() throws IOException {
		// A started service means the server is up too, so later calls return at once.
		if (service != null) {
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = "<p>landed</p>";
			if (path.equals("/start")) {
				exchange.getResponseHeaders().add("Location", "/landing");
				// Sends a redirect with no body, shown by the length -1.
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			} else if (path.equals("/page")) {
				body = "<body style='margin:0'><div style='height:300px;background:" + color + "'></div></body>";
			} else if (path.equals("/login")) {
				body = "<form action='/welcome'><input name='user'><input name='pass' type='password'><button>Go</button></form>";
			} else if (path.equals("/welcome")) {
				// The form submits by GET, so the fields arrive in the query. Only that exact
				// query gets the welcome paragraph.
				body = "user=alice&pass=secret".equals(exchange.getRequestURI().getQuery()) ? "<p id='ok'>Welcome</p>" : "<p id='err'>Wrong</p>";
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		// Expects the chromedriver binary at that path.
		service = new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver")).usingAnyFreePort().build();
		service.start();
	}

	// A profile file for a local run of the workbooks in testsFolder; returns its path.
	static String profile(String name, String testsFolder, String... lines) throws IOException {
		String path = name + ".properties";
		try (FileWriter out = new FileWriter(path)) {
			out.write("browser=chrome\ndescription=Test run\nbrowserArgs=--headless=new --no-sandbox --disable-gpu\n");
			// Extra lines are written after these, one per line, exactly as given.
			out.write("webDriverUrl=" + service.getUrl() + "\ntestsFolder=" + testsFolder + "\n");
			for (String line : lines) {
				out.write(line + "\n");
			}
		}
		return path;
	}

	// A workbook with one sheet; each row is its cells separated by "|".
	static void workbook(String path, String sheetName, String... rows) throws IOException {
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet(sheetName);
		for (int r = 0; r < rows.length; r++) {
			// Limit -1 keeps trailing empty fields, so "a||" gives three cells. Empty cells are
			// never created, so they read back as missing.
			String[] cells = rows[r].split("\\|", -1);
			Row row = sheet.createRow(r);
			for (int c = 0; c < cells.length; c++) {
				if (!cells[c].isEmpty()) {
					row.createCell(c).setCellValue(cells[c]);
				}
			}
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			workbook.write(out);
		}
		workbook.close();
	}

	// The cell texts of a workbook's sheet, row by row.
	static List<List<String>> read(String path, String sheetName) throws IOException {
		List<List<String>> rows = new ArrayList<>();
		try (Workbook workbook = WorkbookFactory.create(new File(path))) {
			// A null name takes the first sheet.
			Sheet sheet = sheetName == null ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);
			DataFormatter formatter = new DataFormatter();
			for (int r = 0; r <= sheet.getLastRowNum(); r++) {
				List<String> cells = new ArrayList<>();
				Row row = sheet.getRow(r);
				// getLastCellNum is one past the last cell and -1 for an empty row. So an empty or
				// missing row gives an empty list, and gaps read as "".
				for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
					cells.add(row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)));
				}
				rows.add(cells);
			}
		}
		return rows;
	}
}
