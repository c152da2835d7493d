/*
 * Holds the data for one test step as it is passed between test-running code: the browser driver,
 * the file, sheet, test and step names, the expected value and its cell reference, the validator,
 * profile and recorder. The two full constructors pick where the step's row lives. One takes a
 * local Excel workbook and sheet through Apache POI, and the other takes a Google spreadsheet with
 * its fetched rows and a list of pending ValueRange writes. Fields that belong to the other source
 * stay null. Only the validator can be changed after construction.
 */
package unnamed;

import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.WebDriver;

// Contains the information about a test step needed to validate it and record results.
public class TestContext {
	private WebDriver driver;
	private String sheetTitle;
	private String fileName;
	private String scenario;
	private XSSFWorkbook workbook;
	private XSSFSheet excelSheet;
	private Spreadsheet spreadsheet;
	private Sheet sheet;
	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	private int rowIndex;
	private String sheetName;
	private String testName;
	private String stepName;
	private String expected;
	private String cellRef;
	private Checker validator;
	private BrowserProfile profile;
	private SheetRecorder reporter;
	private List<List<Object>> rows;
	/**
	 * Holds the very list passed to the Sheets constructor, not a copy, so writes added through
	 * getRanges reach whoever shares that list.
	 */
	private List<ValueRange> ranges;

	/**
	 * Leaves every reference field null and rowIndex 0.
	 */
	public TestContext() {
	}

	/**
	 * Excel-backed form. The Google fields are set to null, and ranges is never assigned, so it
	 * keeps its default null.
	 */
	public TestContext(
				WebDriver driver, String sheetTitle, String fileName, String scenario, 
				XSSFWorkbook workbook, XSSFSheet excelSheet, int rowIndex, String sheetName, 
				String testName, String stepName, String expected, String cellRef, Checker validator, 
				BrowserProfile profile, SheetRecorder reporter
			) {
		this.driver = driver;
		this.sheetTitle = sheetTitle;
		this.fileName = fileName;
		this.scenario = scenario;
		this.workbook = workbook;
		this.excelSheet = excelSheet;
		this.rowIndex = rowIndex;
		this.sheetName = sheetName;
		this.testName = testName;
		this.stepName = stepName;
		this.expected = expected;
		this.cellRef = cellRef;
		this.validator = validator;
		this.profile = profile;
		this.reporter = reporter;
		this.spreadsheet = null;
		this.sheet = null;
		this.rows = null;
	}

	/**
	 * Google-Sheets-backed form. The workbook and Excel sheet are null, and rows and ranges are
	 * stored as the same list objects the caller passed.
	 */
	public TestContext(
			WebDriver driver, String sheetTitle, String fileName, String scenario, 
			Spreadsheet spreadsheet, Sheet sheet, List<List<Object>> rows, List<ValueRange> ranges, 
			int rowIndex, String sheetName, String testName, String stepName, 
			String expected, String cellRef, Checker validator, BrowserProfile profile, 
			SheetRecorder reporter
		) {
		this.driver = driver;
		this.sheetTitle = sheetTitle;
		this.fileName = fileName;
		this.scenario = scenario;
		this.workbook = null;
		this.excelSheet = null;
		this.spreadsheet = spreadsheet;
		this.sheet = sheet;
		this.rows = rows;
		this.ranges = ranges;
		this.rowIndex = rowIndex;
		this.sheetName = sheetName;
		this.testName = testName;
		this.stepName = stepName;
		this.expected = expected;
		this.cellRef = cellRef;
		this.validator = validator;
		this.profile = profile;
		this.reporter = reporter;
	}

	public XSSFWorkbook getWorkbook() {
		return workbook;
	}
	public XSSFSheet getExcelSheet() {
		return excelSheet;
	}
	public int getRowIndex() {
		return rowIndex;
	}
	public String getScenario() {
		return scenario;
	}
	public String getTestName() {
		return testName;
	}
	public String getStepName() {
		return stepName;
	}
	public String getExpected() {
		return expected;
	}
	public String getCellRef() {
		return cellRef;
	}
	public Checker getValidator() {
		return validator;
	}
	/**
	 * The only mutator, which lets a different validator be swapped in for the same step.
	 */
	public void setValidator(Checker validator) {
		this.validator = validator;
	}
	public String getSheetTitle() {
		return sheetTitle;
	}
	public String getFileName() {
		return fileName;
	}
	public WebDriver getDriver() {
		return driver;
	}
	public SheetRecorder getReporter() {
		return reporter;
	}
	public BrowserProfile getProfile() {
		return profile;
	}
	public String getSheetName() {
		return sheetName;
	}
	public Spreadsheet getSpreadsheet() {
		return spreadsheet;
	}
	public Sheet getSheet() {
		return sheet;
	}
	public List<List<Object>> getRows() {
		return rows;
	}
	/**
	 * Returns the shared list itself, which is null for Excel-backed contexts.
	 */
	public List<ValueRange> getRanges() {
		return ranges;
	}

}
