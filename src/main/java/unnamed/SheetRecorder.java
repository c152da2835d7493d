/*
 * Tallies per-run counts (records, retries, skips, failures) and appends them as one nine-column
 * summary row, either to a remote Google Sheets spreadsheet or to the local workbook
 * output/data.xlsx. For remote writes, findLastRow must run first: it loads the spreadsheet and
 * sets the static sheet title and next row number that every instance then shares. writeRecord
 * writes at that row and advances it. The local path reopens the workbook on each call, marks
 * pivot caches to refresh on load, finds the next empty row and saves the file back. A static lock
 * serializes writes from all instances.
 */
package unnamed;

import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFPivotCacheDefinition;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SheetRecorder {
    /**
     * Starts at 1 and is only changed by incrementCounter.
     */
    private int counter;
    private final int slot;
    /**
     * Static, so writes from every instance, remote or local, are serialized against each other.
     */
    private static final Object lock = new Object();//used to protect shared resource from concurrent thread access
    private boolean active;
    /**
     * Public and static; true only while a local workbook write is in progress inside the lock.
     */
    public static boolean writingLocal = false;

    private final boolean debug;
    private int skipCount, retryCount, recordCount, failCount, cycleCount;

    private static final int columnCount = 9;

    //reused during execution to build rows in the report
    private final String timestamp;


    // used for direct write to sheet
    private XSSFSheet sheet;
    /**
     * Static and shared by all instances; stays null until findLastRow loads it, which makes
     * remote writes return without doing anything.
     */
    private static Spreadsheet remoteSpreadsheet;

    private static String sheetTitle;
    /**
     * Next 1-based sheet row for a remote write, shared by all instances and advanced after each
     * successful write.
     */
    private static int rowIndex;
    private final boolean remote;

    private boolean pivotsRefreshed = false;
    private Map<String, Checker> entries;

    private MessageLogger reporter;

    public static void findLastRow(MessageLogger reporter, BrowserProfile profile){
        try {
            try {
                remoteSpreadsheet = GoogleDriveSheets.getSpreadsheet(profile.getDataFileId(), true);

            }catch(Exception e){
                reporter.logError("ERROR getting data file: " + e.toString());
            }
            // If the fetch above failed, remoteSpreadsheet may be null; the resulting exception is
            // logged by the outer catch and rowIndex keeps its old value.
            Sheet sheet = remoteSpreadsheet.getSheets().get(0);
            //grab sheet title. used to specify destination in google sheets
            sheetTitle = sheet.getProperties().getTitle();

            //find the first incomplete row in the remoteResult list.
            List<List<Object>> remoteResult;
            try {
                remoteResult = GoogleDriveSheets.getCellRange(remoteSpreadsheet.getSpreadsheetId(), sheet.getProperties().getTitle(), "A2", "I", true);
            }catch(Exception e){
                reporter.logError("ERROR getting data from data file. " + e.toString());
                return;
            }
            // An empty range means only the header exists, so writing starts at row 2.
            if (remoteResult == null || remoteResult.size() == 0) {
                rowIndex = 2;
                return;
            }
            // remoteResult index 0 is sheet row 2. A row counts as incomplete if it has fewer than
            // nine values or a blank first cell. Example: rows at indexes 0 and 1 are full and
            // index 2 has five values, so the loop stops at 2 and rowIndex becomes 4. If all three
            // rows are full, it ends at 3 and rowIndex becomes 5.
            for (rowIndex = 0; rowIndex < remoteResult.size(); rowIndex++) {
                List<Object> rowData = remoteResult.get(rowIndex);
                if (rowData.size() < columnCount || rowData.get(0) == null || rowData.get(0).toString().isEmpty()) break;
            }
            rowIndex+=2; //skip the header row and convert to a 1-based row number

        }catch(Exception e){
            reporter.logError("ERROR getting last row num from data file. " + e.toString());
        }
    }



    /**
     * Sets all counters to zero and captures the timestamp. When the profile asks for a sheet per
     * slot, it registers sheetName under this slot with the reporter.
     */
    public SheetRecorder(MessageLogger reporter, BrowserProfile profile, String sheetName, int slot) {

        this.reporter = reporter;
        this.debug = profile.isDebug();
        this.remote = profile.isRemote();
        this.cycleCount = 0;
        this.entries = new HashMap<>();

        this.failCount = 0;
        this.recordCount= 0;
        this.retryCount= 0;
        this.skipCount= 0;

        SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        this.timestamp = datetimeFormatter.format(new Date());
        this.slot = slot;
        this.counter =1;
        this.active = true;

        this.pivotsRefreshed = false;

        if (profile.isSheetPerSlot()) reporter.addSheet(sheetName, slot);


    }

    /**
     * Marks each pivot cache that any pivot table links to as refresh-on-load, so pivots recompute
     * from the new rows when the file is opened. wb.write saves the setting into the file, so this
     * instance only does it once. The flag is set only if the loop finishes, and any exception is
     * swallowed.
     */
    private void refreshPivotCaches(XSSFWorkbook wb) {
        if (!pivotsRefreshed) {
            try {
                for (XSSFPivotTable pivotTable : wb.getPivotTables()) {
                    List<POIXMLDocumentPart> relations = pivotTable.getRelations();
                    for (POIXMLDocumentPart part : relations) {
                        if (part instanceof XSSFPivotCacheDefinition) {
                            XSSFPivotCacheDefinition pivotCacheDef = (XSSFPivotCacheDefinition) part;
                            pivotCacheDef.getCTPivotCacheDefinition().setRefreshOnLoad(true);
                        }
                    }
                }
                pivotsRefreshed = true; // Set the flag to true so it's not called again
            } catch (Exception e) {
                // refreshing pivot caches is optional
            }
        }
    }
    //-----------Report Method-------------

    public void writeRecord(String recordName, String testProfileName, float elapsedTotalTime) {

        if (reporter.isStopped()) {//stop writing once the reporter has been shut down
            return;
        }

        // Switch paths based on the appropriate argument to decide what kind of writing operation is attempted to the report


        if (remote) {
            // No active remote sheet session connected
            if (remoteSpreadsheet == null) {
                return;
            }

            try{
                synchronized(lock) {
                    System.out.println(">>> Writing to remote data file... ");
                    // Skips and retries are subtracted, but failures are not. Example: 10 records,
                    // 2 skips and 3 retries give 5. The result is clamped at 0 when skips plus
                    // retries exceed records.
                    int successCount = Math.max(0, recordCount - skipCount - retryCount);
                    // The elapsed time is divided by 1000, so 2500 is written as 2.5.
                    List<List<Object>> reportEntry = Collections.singletonList(Arrays.asList(timestamp, recordName, testProfileName, recordCount, successCount, retryCount, skipCount, failCount, elapsedTotalTime / 1000.0));

                    try {
                        GoogleDriveSheets.writeCells(remoteSpreadsheet, reportEntry, sheetTitle, "A" + rowIndex, "I" + rowIndex, true);
                        // Only advanced after writeCells succeeds, so a failed write leaves the
                        // same row for the next call.
                        rowIndex++;
                    } catch (Exception e) {
                        reporter.logError("ERROR writing to data file: " + e.toString());
                    }
                }
            } catch (Exception e) {
                reporter.logError("ERROR while writing to data file: " + e.toString());
            }
        }

        else{ // otherwise write the record to the local workbook
            synchronized (lock) {
                writingLocal = true;
                try {
                    System.out.println(">>> Writing to local data file... ");
                    // The whole workbook is loaded into memory, so the same path can be
                    // overwritten below before the input stream is closed.
                    FileInputStream fis = new FileInputStream(new File("./output/" + "data.xlsx"));
                    XSSFWorkbook wb = new XSSFWorkbook(fis);
                    refreshPivotCaches(wb);
                    sheet = wb.getSheetAt(0);
                    // nextRowIndex takes the same lock again; Java monitors are reentrant, so this
                    // does not block.
                    int rowNum = nextRowIndex(sheet);
                    int successCount = Math.max(0, recordCount - skipCount - retryCount);
                    // Cells are fetched or created in place, so an existing partial row at rowNum
                    // is filled rather than duplicated.
                    Row recordRow = SheetRows.getOrCreateRow(sheet, rowNum);
                    SheetRows.getOrCreateCell(recordRow, 0).setCellValue(timestamp);
                    SheetRows.getOrCreateCell(recordRow, 1).setCellValue(recordName);
                    SheetRows.getOrCreateCell(recordRow, 2).setCellValue(testProfileName);
                    SheetRows.getOrCreateCell(recordRow, 3).setCellValue(recordCount);
                    SheetRows.getOrCreateCell(recordRow, 4).setCellValue(successCount);
                    SheetRows.getOrCreateCell(recordRow, 5).setCellValue(retryCount);
                    SheetRows.getOrCreateCell(recordRow, 6).setCellValue(skipCount);
                    SheetRows.getOrCreateCell(recordRow, 7).setCellValue(failCount);
                    SheetRows.getOrCreateCell(recordRow, 8).setCellValue(elapsedTotalTime / 1000.0);
                    FileOutputStream fos = new FileOutputStream(new File("output/" + "data.xlsx"));
                    wb.write(fos);
                    fos.close();
                    fis.close();
                    wb.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("Error with data file");
                }
                // Reached whether or not the write failed, because the catch above swallows the
                // exception.
                writingLocal = false;
            }
        }
    }

    /**
     * Passes the message straight to the current reporter, which setReporter can replace.
     */
    public void report(String messageType, String urlChar, String urlStr, int checkerNum, String msg) {
        reporter.report(messageType, urlChar, urlStr, checkerNum, msg);
    }

    public boolean isDebug() {
        return debug;
    }
    public int getSkipCount() {
        return skipCount;
    }
    public int getRetryCount() {
        return retryCount;
    }
    public int getRecordCount() {
        return recordCount;
    }
    public MessageLogger getReporter() {
        return reporter;
    }
    public void setReporter(MessageLogger reporter) {
        this.reporter = reporter;
    }

    /**
     * Holds the static lock so the row search cannot run at the same time as another instance's
     * write.
     */
    private int nextRowIndex(XSSFSheet sheet) {
        synchronized( lock ){
            return SheetRows.findNextEmptyRow(sheet, 4);
        }
    }
    public int getFailCount() {
        return failCount;
    }
    public int getCycleCount() {
        return cycleCount;
    }
    public void incrementCycleCount() {
        cycleCount++;
    }
    public void incrementSkipCount() {
        skipCount++;
    }
    public void incrementRetryCount() {
        retryCount++;
    }
    public void incrementFailCount() {
        failCount++;
    }
    public void incrementRecordCount() {
        recordCount++;
    }
    /**
     * Returns the live map, not a copy, so callers' changes affect this recorder.
     */
    public Map<String, Checker> getEntries() {
        return entries;
    }
    public void setEntries(Map<String, Checker> entries) {
        this.entries = entries;
    }

    public int getSlot() {
        return slot;
    }
    public int getCounter() {
        return counter;
    }
    public void incrementCounter() {
        counter++;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public boolean isActive() {
        return active;
    }

}
