/*
 * Runs spreadsheet-driven browser checks: redirects, screenshot capture, screenshot comparison and
 * login validation. Each test reads rows from a Google Sheet when the profile asks for one, and
 * otherwise from a fixed .xlsx workbook under ./tests/data. A test drives tc.getDriver() row by
 * row, counts each processed row with the reporter, and returns PASS unless ml.report returns
 * another status for a mismatch or error. Each Google spreadsheet is fetched at most once per
 * process into static fields, guarded by one shared lock and a volatile loaded flag. The
 * screenshot and login tests choose a sheet by the name in tc.getExpected(), unless the source has
 * exactly one sheet.
 */
package unnamed;

import com.github.romankh3.image.comparison.ImageComparison;
import com.github.romankh3.image.comparison.ImageComparisonUtil;
import com.github.romankh3.image.comparison.model.ImageComparisonResult;
import com.github.romankh3.image.comparison.model.ImageComparisonState;
import com.github.romankh3.image.comparison.model.Rectangle;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;

class GoogleSheetTestRunner {

  /**
   * Single monitor shared by all three lazy loaders, so only one spreadsheet load runs at a time
   * across all of them.
   */
  private static final Object lock = new Object();
  /**
   * Set to true after a load attempt whether it succeeded or not, so a failed fetch is not
   * retried; a null value list is what tells callers it failed. Being volatile lets the
   * unsynchronized check in the test methods see the write made under the lock.
   */
  private static volatile boolean redirectsLoaded = false;
  private static volatile boolean loginsLoaded = false;
  private static volatile boolean screenshotsLoaded = false;
  /**
   * Value ranges of the redirects spreadsheet, of which only index 0 is read; null after a failed
   * load.
   */
  private static List<ValueRange> redirectsValues;
  /**
   * Kept beside the values so that sheet titles can be matched to value ranges by index.
   */
  private static Spreadsheet loginsSpreadsheet;
  private static List<ValueRange> loginsValues;
  private static Spreadsheet screenshotsSpreadsheet;
  private static List<ValueRange> screenshotsValues;

  /**
   * Maps four lowercase test names to method references in TestRegistry.registry; calling it again
   * replaces the same four entries.
   */
  static void registerTests() {
    TestRegistry.registry.put("testredirects", GoogleSheetTestRunner::testRedirects);
    TestRegistry.registry.put("capturescreenshots", GoogleSheetTestRunner::captureScreenshots);
    TestRegistry.registry.put("testscreenshots", GoogleSheetTestRunner::testScreenshots);
    TestRegistry.registry.put("testlogins", GoogleSheetTestRunner::testLogins);
  }

  /**
   * Called only while holding lock, after the caller's unsynchronized check. The repeated flag
   * test here stops a thread that waited on the lock from fetching a second time. Any exception
   * during the fetch is logged and leaves the values null.
   */
  private static void loadRedirectsSheet(TestContext tc, MessageLogger ml){
    if(redirectsLoaded) return;

    try {
      redirectsValues = GoogleDriveSheets.getAllSheetValues(GoogleDriveSheets.getSpreadsheet(tc.getProfile().getRedirectsSheetId(), true), true);
    } catch (Exception e) {
      ml.log("ERROR getting redirects google sheet: " + e.toString());
      redirectsValues = null;
    }
    redirectsLoaded = true;
  }

  /**
   * Same pattern as the redirects loader; the spreadsheet object is stored as well as its values
   * because the title lookup needs sheet properties.
   */
  private static void loadLoginsSheet(TestContext tc, MessageLogger ml){
    if(loginsLoaded) return;

    try {
      loginsSpreadsheet = GoogleDriveSheets.getSpreadsheet(tc.getProfile().getLoginsSheetId(), true);
      loginsValues = GoogleDriveSheets.getAllSheetValues(loginsSpreadsheet, true);
    } catch (Exception e) {
      ml.log("ERROR getting redirects google sheet: " + e.toString());
      loginsValues = null;
    }
    loginsLoaded = true;
  }

  /**
   * Load-once step shared by the capture and compare screenshot tests, so both use one fetch.
   */
  private static void loadScreenshotsSheet(TestContext tc, MessageLogger ml){
    if(screenshotsLoaded) return;

    try {
      screenshotsSpreadsheet = GoogleDriveSheets.getSpreadsheet(tc.getProfile().getScreenshotsSheetId(), true);
      screenshotsValues = GoogleDriveSheets.getAllSheetValues(screenshotsSpreadsheet, true);
    } catch (Exception e) {
      ml.log("ERROR getting redirects google sheet: " + e.toString());
      screenshotsValues = null;
    }
    screenshotsLoaded = true;
  }

  /**
   * Each row after the header gives a source URL in column 0 and the expected final URL in column
   * 1. The page is loaded and the driver's current URL is compared by exact string equality, so a
   * difference such as a trailing slash counts as a mismatch. Every mismatching row is reported
   * and the loop continues; the result is the status of the last report, or PASS.
   */
  private static TestStatus testRedirects(TestContext tc, MessageLogger ml) {
    if(tc.getProfile().useGoogleSheets()) {
      // Double-checked lazy load: the flag is read without the lock for the common case, and the
      // loader checks it again under the lock.
      if(!redirectsLoaded) {
        synchronized (lock) {
          loadRedirectsSheet(tc, ml);
        }
      }
      if(redirectsValues == null) {
        String msg = "Cannot find redirects google sheet";
        return ml.report(tc, new ValueMismatch("ERROR", msg, msg));
      }

      // Only the first sheet of the redirects spreadsheet is used, and row 0 is a header.
      List<List<Object>> values = redirectsValues.get(0).getValues();
      TestStatus testStatus = TestStatus.PASS;
      for (int i = 1; i < values.size(); i++) {
        List<Object> row = values.get(i);
        // The scan ends at the first row with an empty column 0 or fewer than two cells, so rows
        // below a gap are ignored.
        if ((ReportUtils.getCellText(row, 0)).isEmpty() || row == null || row.size() < 2)
          break;
        tc.getReporter().incrementRecordCount();
        String from = ReportUtils.getCellText(row, 0);
        String to = ReportUtils.getCellText(row, 1);
        tc.getDriver().get(from);
        String current = tc.getDriver().getCurrentUrl();
        // The reported row number is i + 1, which turns the 0-based list index into the 1-based
        // sheet row; for example, index 1 is row 2.
        if (!to.equals(current))
          testStatus = ml.report(tc, new ValueMismatch("FAIL", current, MessageFormatter.formatMismatch(to, current)), i + 1);
      }
      return testStatus;
    }
    else {
      XSSFSheet sheet;
      TestStatus testStatus = TestStatus.PASS;

      try {
        // The path is relative to the working directory; a missing or unreadable file returns an
        // ERROR report before any row runs.
        XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(new File("./tests/data/redirects.xlsx")));
        sheet = workbook.getSheetAt(0);
      } catch (Exception e) {
        return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
      }
      // Rows from 1 up to the count that SheetRows.countRows gives for column 0 are processed,
      // with row 0 as the header.
      int endRow = SheetRows.countRows(sheet, 0);
      for (int i = 1; i < endRow; i++) {
        tc.getReporter().incrementRecordCount();
        Row row = SheetRows.getRow(sheet, i);
        String from = SheetRows.getCellText(row, 0);
        String to = SheetRows.getCellText(row, 1);
        tc.getDriver().get(from);
        String current = tc.getDriver().getCurrentUrl();
        if(!to.equals(current))
          testStatus = ml.report(tc, new ValueMismatch("FAIL", current, MessageFormatter.formatMismatch(to, current)), i + 1);
      }
      return testStatus;
    }
  }

  /**
   * Only captures screenshots, without comparing them; the profile flag picks the data source.
   */
  private static TestStatus captureScreenshots(TestContext tc, MessageLogger ml) {
    if(tc.getProfile().useGoogleSheets()) {
      if(!screenshotsLoaded) {
        synchronized (lock) {
          loadScreenshotsSheet(tc, ml);
        }
      }
      if(screenshotsValues == null) {
        String msg = "Cannot find logins google sheet";
        return ml.report(tc, new ValueMismatch("ERROR", msg, msg));
      }
      return captureScreenshotsFromGoogleSheet(tc, ml);
    } else {
      return captureScreenshotsFromExcel(tc, ml);
    }
  }

  /**
   * Reads the static screenshots fields directly, so the spreadsheet must already be loaded when
   * this is called.
   */
  private static TestStatus captureScreenshotsFromGoogleSheet(TestContext tc, MessageLogger ml) {
    List<List<Object>> values = null;
    try {
      String sheetName = tc.getExpected();
      int numberOfSheets = screenshotsSpreadsheet.getSheets().size();
      // With exactly one sheet, that sheet is used whatever the expected cell says. Otherwise the
      // i-th sheet title is paired with the i-th value range, and when no title matches, values
      // stays null.
      if(numberOfSheets != 1) {
        for(int i = 0; i < numberOfSheets; i++) {
          if(sheetName.equals(screenshotsSpreadsheet.getSheets().get(i).getProperties().getTitle())) {
            values = screenshotsValues.get(i).getValues();
            break;
          }
        }
      } else {
        values = screenshotsValues.get(0).getValues();
      }
    } catch (Exception e) {
      return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
    }

    if (values == null) {
      String msg = "Please enter the sheet name of your screenshots info in the expected cell";
      return ml.report(tc, new ValueMismatch("ERROR", msg, msg));
    }

    // Each row after the header gives a URL in column 0 and an output file path in column 1; the
    // scan stops at the first empty URL.
    int currentRow = 1;
    while (currentRow < values.size()) {
      if ((ReportUtils.getCellText(values.get(currentRow), 0)).isEmpty())
        break;
      tc.getReporter().incrementRecordCount();
      List<Object> rowValues = values.get(currentRow);
      String url = ReportUtils.getCellText(rowValues, 0);
      String location = ReportUtils.getCellText(rowValues, 1);

      // The first failing navigation or capture ends the whole test with an ERROR, and files
      // already captured for earlier rows remain.
      try {
        tc.getDriver().get(url);
        captureListScreenshot(tc.getDriver(), rowValues, currentRow, location, tc, ml);
      } catch (Exception e) {
        return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
      }

      currentRow++;
    }

    // PASS whenever every row was captured, since no image is checked here.
    return TestStatus.PASS;
  }

  /**
   * Same sheet selection and capture loop as the Google Sheet version, reading
   * ./tests/data/screenshots.xlsx through POI rows instead.
   */
  private static TestStatus captureScreenshotsFromExcel(TestContext tc, MessageLogger ml) {
    XSSFSheet sheet = null;
    try {
      String sheetName = tc.getExpected();
      XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(new File("./tests/data/screenshots.xlsx")));
      int numberOfSheets = workbook.getNumberOfSheets();
      if (numberOfSheets != 1) {
        for(int i = 0; i < numberOfSheets; i++) {
          XSSFSheet tempSheet = workbook.getSheetAt(i);
          if(sheetName.equals(tempSheet.getSheetName())) {
            sheet = tempSheet;
            break;
          }
        }
      } else {
        sheet = workbook.getSheetAt(0);
      }
    } catch (Exception e) {
      return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
    }

    // Null here means the workbook has several sheets and none is named with the expected value.
    if (sheet == null) {
      String msg = "Please enter the sheet name of your screenshots info in the expected cell";
      return ml.report(tc, new ValueMismatch("ERROR", msg, msg));
    }

    int endRow = SheetRows.countRows(sheet, 0);
    for (int i = 1; i < endRow; i++) {
      tc.getReporter().incrementRecordCount();
      Row row = SheetRows.getRow(sheet, i);
      String url = SheetRows.getCellText(row, 0);
      String location = SheetRows.getCellText(row, 1);

      try {
        tc.getDriver().get(url);
        // The POI row is passed along so the capture can read its settings from columns 3 to 5 and
        // 10.
        captureRowScreenshot(tc.getDriver(), row, location, tc, ml);
      } catch (Exception e) {
        return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
      }

    }

    return TestStatus.PASS;
  }

  /**
   * Compares a fresh capture of each row's page against a stored baseline; the data source is
   * chosen as in captureScreenshots, sharing the same loaded sheet.
   */
  private static TestStatus testScreenshots(TestContext tc, MessageLogger ml) {
    if(tc.getProfile().useGoogleSheets()) {
      if(!screenshotsLoaded) {
        synchronized (lock) {
          loadScreenshotsSheet(tc, ml);
        }
      }
      if(screenshotsValues == null) {
        String msg = "Cannot find logins google sheet";
        return ml.report(tc, new ValueMismatch("ERROR", msg, msg));
      }
      return testScreenshotsFromGoogleSheet(tc, ml);
    } else {
      return testScreenshotsFromExcel(tc, ml);
    }
  }

  /**
   * Columns per row are: 0 URL, 1 baseline PNG, 2 actual PNG written by the capture, 3 to 5 and 10
   * capture settings, 6 threshold, 7 maximum difference rectangles, 8 pixel tolerance, and 9
   * excluded regions. A failing comparison is reported and the loop goes on, while errors in
   * capture or comparison stop the test.
   */
  private static TestStatus testScreenshotsFromGoogleSheet(TestContext tc, MessageLogger ml) {
    TestStatus testStatus = TestStatus.PASS;

    List<List<Object>> values = null;
    try {
      String sheetName = tc.getExpected();
      int numberOfSheets = screenshotsSpreadsheet.getSheets().size();
      if(numberOfSheets != 1) {
        for(int i = 0; i < numberOfSheets; i++) {
          if(sheetName.equals(screenshotsSpreadsheet.getSheets().get(i).getProperties().getTitle())) {
            values = screenshotsValues.get(i).getValues();
            break;
          }
        }
      } else {
        values = screenshotsValues.get(0).getValues();
      }
    } catch (Exception e) {
      return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
    }

    if (values == null) {
      String msg = "Please enter the sheet name of your screenshots info in the expected cell";
      return ml.report(tc, new ValueMismatch("ERROR", msg, msg));
    }

    for (int i = 1; i < values.size(); i++) {
      List<Object> row = values.get(i);
      if ((ReportUtils.getCellText(row, 0)).isEmpty())
        break;
      tc.getReporter().incrementRecordCount();
      String from = ReportUtils.getCellText(row, 0);
      String baselineLocation = ReportUtils.getCellText(row, 1);
      String actualLocation = ReportUtils.getCellText(row, 2);

      // Both paths must end in .png, because the result file name is built by removing ".png" from
      // them. A row that breaks this stops the whole test instead of being skipped.
      if ((!baselineLocation.endsWith(".png")) || !(actualLocation.endsWith(".png"))) {
        String message = "Baseline location and actual locations must both end with .png! ";
        return ml.report(tc, new ValueMismatch("ERROR", message, message), "");
      }

      try {
        tc.getDriver().get(from);
        // The capture writes to the actual-image path, so the comparison below uses the screenshot
        // just taken.
        captureListScreenshot(tc.getDriver(), row, i, actualLocation, tc, ml);
      } catch (Exception e) {
        return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
      }

      // Empty or zero cells fall back to the defaults: threshold 10, at most 5 rectangles,
      // tolerance 0.2. Nonzero values are parsed as doubles and truncated for the integer
      // settings, so "12.7" gives threshold 12; a non-numeric cell throws NumberFormatException,
      // which this method does not catch.
      int threshold = !(ReportUtils.getCellText(row, 6)).isEmpty() && Double.parseDouble(ReportUtils.getCellText(row, 6)) != 0 ? (int) (Double.parseDouble(ReportUtils.getCellText(row, 6))) : 10;
      int maxDiff = !(ReportUtils.getCellText(row, 7)).isEmpty() && Double.parseDouble(ReportUtils.getCellText(row, 7)) != 0 ? (int) (Double.parseDouble(ReportUtils.getCellText(row, 7))) : 5;
      double pixelTolerance = !(ReportUtils.getCellText(row, 8)).isEmpty() && Double.parseDouble(ReportUtils.getCellText(row, 8)) != 0 ? Double.parseDouble(ReportUtils.getCellText(row, 8)) : 0.2;

      // An out-of-range tolerance such as 1.5 or -0.1 is reset to 0.2 and reported, but the row is
      // still compared and the status of that report is not kept.
      if (pixelTolerance < 0 || pixelTolerance > 0.99) {
        pixelTolerance = 0.2;
        String message = "Pixel tolerance must be at least 0.0 and at most 0.99. Defaulting to 0.2";
        ml.report(tc, new ValueMismatch("ERROR", message, message));
      }

      List<Rectangle> ignoredRegions = null;
      // Regions are written as "(minX, minY, maxX, maxY)" and joined by "&". Spaces and
      // parentheses are removed first, so "(0, 0, 100, 50) & (10,200,60,260)" becomes
      // "0,0,100,50&10,200,60,260" and yields two rectangles. A group without exactly four parts
      // is reported and skipped, and the other groups are kept.
      if (!(ReportUtils.getCellText(row, 9)).isEmpty()) {
        String[] coordSet = ReportUtils.getCellText(row, 9).replace(" ", "").replace("(", "").replace(")", "").split("&");
        ignoredRegions = new ArrayList<Rectangle>();
        for (String set : coordSet) {
          String[] coords = set.split(",");
          if (coords.length != 4) {
            String msg = "Must be in format (minX, minY, maxX, maxY) or (minX, minY, maxX, maxY) & (minX, minY, maxX, maxY) & ... & (minX, minY, maxX, maxY)";
            testStatus = ml.report(tc, new ValueMismatch("ERROR", msg, msg));
          } else {
            ignoredRegions.add(new Rectangle(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]), Integer.parseInt(coords[2]), Integer.parseInt(coords[3])));
          }
        }
      }

      try {
        // The result image is named from both paths with ".png" removed. For example,
        // "base/home.png" and "shots/home.png" give "output/" plus the sanitized "base/home vs
        // shots/home", plus ".png".
        String resultsName = "output/" + ReportUtils.sanitizeFileName((baselineLocation + " vs " + actualLocation).replace(".png", "")).concat(".png");
        File resultFilename = new File(resultsName);

        ImageComparison imageComparison = new ImageComparison(baselineLocation, actualLocation);
        imageComparison.setThreshold(threshold);
        imageComparison.setRectangleLineWidth(3);
        imageComparison.setDestination(resultFilename);
        imageComparison.setMaximalRectangleCount(maxDiff);
        imageComparison.setPixelToleranceLevel(pixelTolerance);

        // Set whenever column 9 was non-empty, even if every group in it was malformed and the
        // list is empty.
        if (ignoredRegions != null) {
          imageComparison.setExcludedRectangleFilling(true, 0.0);
          imageComparison.setExcludedAreas(ignoredRegions);
        }

        ImageComparisonResult result = imageComparison.compareImages();
        ImageComparisonState outcome = result.getImageComparisonState();
        // A match writes nothing. A size or content mismatch is reported against the 1-based row,
        // and the library's result image is saved to the output path. Any other non-match state is
        // saved without a report.
        if (outcome != ImageComparisonState.MATCH) {
          if (outcome == ImageComparisonState.SIZE_MISMATCH) {
            String msg = "Fail: Images are different sizes";
            testStatus = ml.report(tc, new ValueMismatch("FAIL", msg, msg), i + 1);
          } else if (outcome == ImageComparisonState.MISMATCH) {
            testStatus = ml.report(tc, new ValueMismatch("FAIL", "Differences found: result file is " + resultsName, resultsName), i + 1);
          }
          ImageComparisonUtil.saveImage(resultFilename, result.getResult());
        }

      } catch (Exception e) {
        return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
      }
    }
    return testStatus;
  }

  /**
   * Workbook counterpart of the Google Sheet comparison, with the same column layout and defaults,
   * reading ./tests/data/screenshots.xlsx.
   */
  private static TestStatus testScreenshotsFromExcel(TestContext tc, MessageLogger ml) {
    TestStatus testStatus = TestStatus.PASS;

    XSSFSheet sheet = null;
    try {
      String sheetName = tc.getExpected();
      XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(new File("./tests/data/screenshots.xlsx")));
      int numberOfSheets = workbook.getNumberOfSheets();
      if (numberOfSheets != 1) {
        for(int i = 0; i < numberOfSheets; i++) {
          XSSFSheet tempSheet = workbook.getSheetAt(i);
          if(sheetName.equals(tempSheet.getSheetName())) {
            sheet = tempSheet;
            break;
          }
        }
      } else {
        sheet = workbook.getSheetAt(0);
      }
    } catch (Exception e) {
      return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
    }

    if (sheet == null) {
      String msg = "Please enter the sheet name of your screenshots info in the expected cell";
      return ml.report(tc, new ValueMismatch("ERROR", msg, msg));
    }

    int endRow = SheetRows.countRows(sheet, 0);
    for (int i = 1; i < endRow; i++) {
      tc.getReporter().incrementRecordCount();
      Row row = SheetRows.getRow(sheet, i);
      String from = SheetRows.getCellText(row, 0);
      String baselineLocation = SheetRows.getCellText(row, 1);
      String actualLocation = SheetRows.getCellText(row, 2);

      if ((!baselineLocation.endsWith(".png")) || !(actualLocation.endsWith(".png"))) {
        String message = "Baseline location and actual locations must both end with .png! ";
        return ml.report(tc, new ValueMismatch("ERROR", message, message), "");
      }

      try {
        tc.getDriver().get(from);
        captureRowScreenshot(tc.getDriver(), row, actualLocation, tc, ml);
      } catch (Exception e) {
        return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
      }

      // Cells 6 to 8 are read with getNumericCellValue, so when present they must be numeric
      // cells; a missing or zero cell falls back to 10, 5 and 0.2.
      int threshold = row.getCell(6) != null && row.getCell(6).getNumericCellValue() != 0 ? (int) (row.getCell(6).getNumericCellValue()) : 10;
      int maxDiff = row.getCell(7) != null && row.getCell(7).getNumericCellValue() != 0 ? (int) (row.getCell(7).getNumericCellValue()) : 5;
      double pixelTolerance = row.getCell(8) != null && row.getCell(8).getNumericCellValue() != 0 ? row.getCell(8).getNumericCellValue() : 0.2;

      if (pixelTolerance < 0 || pixelTolerance > 0.99) {
        pixelTolerance = 0.2;
        String message = "Pixel tolerance must be at least 0.0 and at most 0.99. Defaulting to 0.2";
        ml.report(tc, new ValueMismatch("ERROR", message, message));
      }

      List<Rectangle> ignoredRegions = null;
      // Column 9 is read as a string cell and then parsed in the same way as in the Google Sheet
      // version.
      if (row.getCell(9) != null && row.getCell(9).getStringCellValue().length() > 0) {
        String[] coordSet = row.getCell(9).getStringCellValue().replace(" ", "").replace("(", "").replace(")", "").split("&");
        ignoredRegions = new ArrayList<Rectangle>();
        for (String set : coordSet) {
          String[] coords = set.split(",");
          if (coords.length != 4) {
            String msg = "Must be in format (minX, minY, maxX, maxY) or (minX, minY, maxX, maxY) & (minX, minY, maxX, maxY) & ... & (minX, minY, maxX, maxY)";
            testStatus = ml.report(tc, new ValueMismatch("ERROR", msg, msg));
          } else {
            ignoredRegions.add(new Rectangle(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]), Integer.parseInt(coords[2]), Integer.parseInt(coords[3])));
          }
        }
      }

      try {
        String resultsName = "output/" + ReportUtils.sanitizeFileName((baselineLocation + " vs " + actualLocation).replace(".png", "")).concat(".png");
        File resultFilename = new File(resultsName);

        ImageComparison imageComparison = new ImageComparison(baselineLocation, actualLocation);
        imageComparison.setThreshold(threshold);
        imageComparison.setRectangleLineWidth(3);
        imageComparison.setDestination(resultFilename);
        imageComparison.setMaximalRectangleCount(maxDiff);
        imageComparison.setPixelToleranceLevel(pixelTolerance);

        if (ignoredRegions != null) {
          imageComparison.setExcludedRectangleFilling(true, 0.0);
          imageComparison.setExcludedAreas(ignoredRegions);
        }

        ImageComparisonResult result = imageComparison.compareImages();
        ImageComparisonState outcome = result.getImageComparisonState();
        if (outcome != ImageComparisonState.MATCH) {
          if (outcome == ImageComparisonState.SIZE_MISMATCH) {
            String msg = "Fail: Images are different sizes";
            testStatus = ml.report(tc, new ValueMismatch("FAIL", msg, msg), i + 1);
          } else if (outcome == ImageComparisonState.MISMATCH) {
            testStatus = ml.report(tc, new ValueMismatch("FAIL", "Differences found: result file is " + resultsName, resultsName), i + 1);
          }
          ImageComparisonUtil.saveImage(resultFilename, result.getResult());
        }

      } catch (Exception e) {
        return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
      }

    }
    return testStatus;
  }

  /**
   * Captures the page through the device-adjusted driver and writes it as PNG to location. Column
   * 3 holds the scroll timeout (100 when blank or zero) and column 10 the header and footer
   * heights to cut. Column 4 set to "yes" selects the retina strategy, with the pixel ratio taken
   * from column 5 (2 when blank or zero).
   */
  private static void captureRowScreenshot(WebDriver driver, Row row, String location, TestContext tc, MessageLogger ml) throws IOException {
    WebDriver deviceDriver = Device.applyDevice(driver);
    int scrollTimeout = row.getCell(3) != null && row.getCell(3).getNumericCellValue() != 0 ? (int) (row.getCell(3).getNumericCellValue()) : 100;
    int headerToCut, footerToCut, devicePixelRatio;
    // "(60, 40)" becomes "60,40", which gives header 60 and footer 40. Text without a comma means
    // 0,0. Text such as "60,abc" or "60," fails to parse, is reported against the row, and also
    // falls back to 0,0.
    String headerFooterSet = SheetRows.getCellText(row, 10).replace(" ", "").replace("(", "").replace(")", "");
    if (headerFooterSet.contains(",")) {
      try {
        String[] coords = headerFooterSet.split(",");
        headerToCut = Integer.parseInt(coords[0]);
        footerToCut = Integer.parseInt(coords[1]);
      } catch (Exception e) {
        String msg = "ERROR: Make sure header/footer cell (column 11) is in x,y format. Defaulting to 0,0";
        ml.report(tc, new ValueMismatch("ERROR", msg, msg), row.getRowNum() + 1);
        headerToCut = 0;
        footerToCut = 0;
      }
    } else {
      headerToCut = 0;
      footerToCut = 0;
    }
    boolean retina = row.getCell(4) != null && row.getCell(4).getStringCellValue().equalsIgnoreCase("yes");
    if (retina) {
      devicePixelRatio = row.getCell(5) != null && row.getCell(5).getNumericCellValue() != 0 ? (int) (row.getCell(5).getNumericCellValue()) : 2;
      Screenshot screenshot = new AShot().shootingStrategy(ShootingStrategies.viewportRetina(scrollTimeout, headerToCut, footerToCut, devicePixelRatio)).takeScreenshot(deviceDriver);
      File imageFilename = new File(location);
      ImageIO.write(screenshot.getImage(), "PNG", imageFilename);
    } else {
      Screenshot screenshot = new AShot().shootingStrategy(ShootingStrategies.viewportNonRetina(scrollTimeout, headerToCut, footerToCut)).takeScreenshot(deviceDriver);
      File imageFilename = new File(location);
      ImageIO.write(screenshot.getImage(), "PNG", imageFilename);
    }
  }

  /**
   * List-row twin of captureRowScreenshot, with the same columns and defaults; text cells are
   * parsed as doubles and truncated. The index i is used only to give the 1-based row number in
   * the header/footer report.
   */
  private static void captureListScreenshot(WebDriver driver, List<Object> row, int i, String location, TestContext tc, MessageLogger ml) throws IOException {
    WebDriver deviceDriver = Device.applyDevice(driver);
    int scrollTimeout = !(ReportUtils.getCellText(row, 3)).isEmpty() && Double.parseDouble(ReportUtils.getCellText(row, 3)) != 0 ? (int) (Double.parseDouble(ReportUtils.getCellText(row, 3))) : 100;
    int headerToCut, footerToCut, devicePixelRatio;
    String headerFooterSet = ReportUtils.getCellText(row, 10).replace(" ", "").replace("(", "").replace(")", "");
    if (headerFooterSet.contains(",")) {
      try {
        String[] coords = headerFooterSet.split(",");
        headerToCut = Integer.parseInt(coords[0]);
        footerToCut = Integer.parseInt(coords[1]);
      } catch (Exception e) {
        String msg = "ERROR: Make sure header/footer cell (column 11) is in x,y format. Defaulting to 0,0";
        ml.report(tc, new ValueMismatch("ERROR", msg, msg), i + 1);
        headerToCut = 0;
        footerToCut = 0;
      }
    } else {
      headerToCut = 0;
      footerToCut = 0;
    }
    boolean retina = ReportUtils.getCellText(row, 4).equalsIgnoreCase("yes");
    if (retina) {
      devicePixelRatio = !(ReportUtils.getCellText(row, 5).isEmpty()) && Double.parseDouble(ReportUtils.getCellText(row, 5)) != 0 ? (int) (Double.parseDouble(ReportUtils.getCellText(row, 5))) : 2;
      Screenshot screenshot = new AShot().shootingStrategy(ShootingStrategies.viewportRetina(scrollTimeout, headerToCut, footerToCut, devicePixelRatio)).takeScreenshot(deviceDriver);
      File imageFilename = new File(location);
      ImageIO.write(screenshot.getImage(), "PNG", imageFilename);
    } else {
      Screenshot screenshot = new AShot().shootingStrategy(ShootingStrategies.viewportNonRetina(scrollTimeout, headerToCut, footerToCut)).takeScreenshot(deviceDriver);
      File imageFilename = new File(location);
      ImageIO.write(screenshot.getImage(), "PNG", imageFilename);
    }
  }

  /**
   * Chooses the Google Sheet or the workbook in the same way as the other tests, loading the
   * logins spreadsheet only once.
   */
  private static TestStatus testLogins(TestContext tc, MessageLogger ml) {
    if(tc.getProfile().useGoogleSheets()) {
      if(!loginsLoaded) {
        synchronized (lock) {
          loadLoginsSheet(tc, ml);
        }
      }
      if(loginsValues == null) {
        String msg = "Cannot find logins google sheet";
        return ml.report(tc, new ValueMismatch("ERROR", msg, msg));
      }
      return testLoginsFromGoogleSheet(tc, ml);
    } else {
      return testLoginsFromExcel(tc, ml);
    }
  }

  /**
   * Column 1 of rows 1, 2 and 3 holds the XPaths of the username field, the password field and the
   * submit control. Rows from 4 onward hold validation XPaths until column 0 is empty.
   * Configuration rows start at row 1 and use column 4 for the mode, columns 5 and 6 for the
   * credentials, and columns 7 onward for the expected text of each validation XPath.
   */
  private static TestStatus testLoginsFromGoogleSheet(TestContext tc, MessageLogger ml) {
    TestStatus testStatus = TestStatus.PASS;

    List<List<Object>> values = null;
    try {
      String sheetName = tc.getExpected();
      int numberOfSheets = loginsSpreadsheet.getSheets().size();
      if(numberOfSheets != 1) {
        for(int i = 0; i < numberOfSheets; i++) {
          if(sheetName.equals(loginsSpreadsheet.getSheets().get(i).getProperties().getTitle())) {
            values = loginsValues.get(i).getValues();
            break;
          }
        }
      } else {
        values = loginsValues.get(0).getValues();
      }
    } catch (Exception e) {
      return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
    }

    if (values == null) {
      String msg = "Please enter the sheet name of your login info in the expected cell";
      return ml.report(tc, new ValueMismatch("ERROR", msg, msg));
    }

    WebDriver driver = tc.getDriver();

    //Get the Xpaths of the validation elements
    List<String> xpaths = new ArrayList<String>();
    // These reads require the sheet to have at least four rows.
    String usernameXpath = ReportUtils.getCellText(values.get(1), 1);
    String passwordXpath = ReportUtils.getCellText(values.get(2), 1);
    String submitXpath = ReportUtils.getCellText(values.get(3), 1);

    // Validation XPath j comes from sheet row j + 4, which is why the messages below print j + 4.
    int currentRow = 4;
    while (currentRow < values.size()) {
      List<Object> row = values.get(currentRow);
      if (row == null || ReportUtils.getCellText(row, 0).isEmpty())
        break;
      xpaths.add(ReportUtils.getCellText(row, 1));
      currentRow++;
    }

    //Run through each login configuration one at a time
    for (int i = 1; i < values.size(); i++) {
      List<Object> row = values.get(i);
      if (row == null || ReportUtils.getCellText(row, 0).isEmpty())
        break;
      tc.getReporter().incrementRecordCount();
      // Only the text "no", in any letter case, selects the inverted mode; any other value, blank
      // included, selects the normal mode.
      boolean isTestInverted = ReportUtils.getCellText(row, 4).equalsIgnoreCase("no");
      String username = ReportUtils.getCellText(row, 5);
      String password = ReportUtils.getCellText(row, 6);

      try {
        // Each configuration starts by loading the scenario URL, then fills in both fields and
        // submits.
        driver.get(tc.getScenario());
        Device.findElement(driver, By.xpath(usernameXpath), false).sendKeys(username);
        Device.findElement(driver, By.xpath(passwordXpath), false).sendKeys(password);

        // When the submit XPath is blank, the Enter key is sent through Actions instead of
        // clicking an element.
        if (submitXpath == null || submitXpath.length() == 0)
          (new Actions(driver)).sendKeys(Keys.ENTER).perform();
        else
          Device.findElement(driver, By.xpath(submitXpath), false).click();
      } catch (Exception e) {
        return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
      }

      // In normal mode the flag starts true. The first validation element that is displayed (when
      // its expected text is blank) or that shows its expected text turns the flag false, which
      // triggers a report naming that check. In inverted mode the flag starts false and a matching
      // check makes it true, while a missing element is reported at once and stops the checks.
      boolean allChecksPassed = !isTestInverted;
      int j;
      for (j = 0; j < xpaths.size(); j++) {
        WebElement element = null;
        try {
          // A lookup failure is swallowed so that a missing element is handled as null below.
          element = Device.findElement(driver, By.xpath(xpaths.get(j)), false);
        } catch (Exception e) {
        }

        //If an element cannot be found while the login is expected to succeed, report a FAIL
        if (element == null) {
          if (isTestInverted) {
            String msg = "Validation element in row " + (j + 4) + " was not found";
            testStatus = ml.report(tc, new ValueMismatch("FAIL", msg, msg), i + 1);
            break;
          }
          // In normal mode a missing element is skipped and the next check is tried.
          continue;
        }

        //If the row cell value is the empty string only check that the element displays and not that it has specific text
        String text = ReportUtils.getCellText(row, j + 7);
        if (text.length() == 0) {

          //A displayed element decides the outcome of this configuration
          if (element.isDisplayed()) {
            allChecksPassed = isTestInverted;
            break;
          }
        }

        //Otherwise, check that the text of the element matches the row cell value
        else if (text.equals(element.getText())) {
          allChecksPassed = isTestInverted;
          break;
        }
      }

      //If one of the queries failed display an error based on whether or not the user expected the login to pass or fail
      if (!allChecksPassed) {
        // After a break, j still indexes the check that ended the loop, so the message names that
        // check's XPath.
        String msg;
        if (isTestInverted)
          msg = "Login test failed: one or more of the validation checks failed";
        else
          msg = "Validation condition with xpath = " + xpaths.get(j) + " unexpectedly passed. Login should have failed";
        testStatus = ml.report(tc, new ValueMismatch("FAIL", msg, msg), i + 1);
      }
    }
    return testStatus;
  }

  /**
   * Workbook counterpart that reads ./tests/data/logins.xlsx, using the same layout and the same
   * pass/fail rules.
   */
  private static TestStatus testLoginsFromExcel(TestContext tc, MessageLogger ml) {
    TestStatus testStatus = TestStatus.PASS;

    XSSFSheet sheet = null;
    try {
      String sheetName = tc.getExpected();
      XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(new File("./tests/data/logins.xlsx")));
      int numberOfSheets = workbook.getNumberOfSheets();
      if (numberOfSheets != 1) {
        for(int i = 0; i < numberOfSheets; i++) {
          XSSFSheet tempSheet = workbook.getSheetAt(i);
          if(sheetName.equals(tempSheet.getSheetName())) {
            sheet = tempSheet;
            break;
          }
        }
      } else {
        sheet = workbook.getSheetAt(0);
      }
    } catch (Exception e) {
      return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
    }

    if (sheet == null) {
      String msg = "Please enter the sheet name of your login info in the expected cell";
      return ml.report(tc, new ValueMismatch("ERROR", msg, msg));
    }

    WebDriver driver = tc.getDriver();
    List<String> xpaths = new ArrayList<String>();
    String usernameXpath = SheetRows.getCellText(sheet, 1, 1);
    String passwordXpath = SheetRows.getCellText(sheet, 2, 1);
    String submitXpath = SheetRows.getCellText(sheet, 3, 1);
    // Validation XPaths are read from row 4 up to the count that SheetRows.countRows gives for
    // column 0, with no stop at a blank.
    int endRow = SheetRows.countRows(sheet, 0);
    for (int i = 4; i < endRow; i++)
      xpaths.add(SheetRows.getCellText(sheet, i, 1));

    // Configuration rows are counted on column 5, the username column, rather than on column 0.
    endRow = SheetRows.countRows(sheet, 5);
    for (int i = 1; i < endRow; i++) {
      tc.getReporter().incrementRecordCount();
      Row row = SheetRows.getRow(sheet, i);
      boolean isTestInverted = SheetRows.getCellText(row, 4).equalsIgnoreCase("no");
      String username = SheetRows.getCellText(row, 5);
      String password = SheetRows.getCellText(row, 6);

      try {
        driver.get(tc.getScenario());
        Device.findElement(driver, By.xpath(usernameXpath), false).sendKeys(username);
        Device.findElement(driver, By.xpath(passwordXpath), false).sendKeys(password);
        if (submitXpath == null || submitXpath.length() == 0)
          (new Actions(driver)).sendKeys(Keys.ENTER).perform();
        else
          Device.findElement(driver, By.xpath(submitXpath), false).click();
      } catch (Exception e) {
        return ml.report(tc, new ValueMismatch("ERROR", e.toString(), e.toString()));
      }

      boolean allChecksPassed = !isTestInverted;
      int j;
      for (j = 0; j < xpaths.size(); j++) {

        WebElement element = null;
        try {
          element = Device.findElement(driver, By.xpath(xpaths.get(j)), false);
        } catch (Exception e) {
        }

        if (element == null) {
          if (isTestInverted) {
            String msg = "Validation element in row " + (j + 4) + " was not found";
            testStatus = ml.report(tc, new ValueMismatch("FAIL", msg, msg), i + 1);
            break;
          }
          continue;
        }

        // The expected text for check j is in column j + 7 of the configuration row.
        String text = SheetRows.getCellText(row, j + 7);
        if (text.length() == 0) {
          if (element.isDisplayed()) {
            allChecksPassed = isTestInverted;
            break;
          }
        } else if (text.equals(element.getText())) {
          allChecksPassed = isTestInverted;
          break;
        }

      }

      if (!allChecksPassed) {
        String msg;
        if (isTestInverted)
          msg = "Login test failed: one or more of the validation checks failed";
        else
          msg = "Validation condition with xpath = " + xpaths.get(j) + " unexpectedly passed. Login should have failed";
        testStatus = ml.report(tc, new ValueMismatch("FAIL", msg, msg), i + 1);
      }
    }
    return testStatus;
  }

}
