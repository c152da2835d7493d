package unnamed;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

// Helpers over POI sheets.
public class SheetRows {

	private static final DataFormatter formatter = new DataFormatter();

	public static Row getRow(Sheet sheet, int i) {
		return sheet.getRow(i);
	}

	// The cell's text as shown, "" for a missing row or cell.
	public static String getCellText(Row row, int col) {
		if (row == null || row.getCell(col) == null) {
			return "";
		}
		return formatter.formatCellValue(row.getCell(col));
	}

	public static String getCellText(Sheet sheet, int row, int col) {
		return getCellText(sheet.getRow(row), col);
	}

	// The index of the first row from the top whose cell in column col is empty.
	public static int countRows(Sheet sheet, int col) {
		int i = 0;
		while (!getCellText(sheet, i, col).isEmpty()) {
			i++;
		}
		return i;
	}

	public static int findNextEmptyRow(Sheet sheet, int col) {
		return countRows(sheet, col);
	}

	public static Row getOrCreateRow(Sheet sheet, int i) {
		Row row = sheet.getRow(i);
		return row != null ? row : sheet.createRow(i);
	}

	public static Cell getOrCreateCell(Row row, int col) {
		Cell cell = row.getCell(col);
		return cell != null ? cell : row.createCell(col);
	}
}
