/*
 * Checks ExportUtils by writing into in-memory streams and reading the output back. CSV text is
 * compared whole, while Excel bytes are reopened with POI to check labels, cell types, date format
 * and column widths. Records mix maps and plain objects, with nulls, falsy values and long text.
 */
package tallario.commons.importexport

import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Test

import java.time.LocalDate

import static org.junit.Assert.assertThrows

class ExportUtilsTest {

    /**
     * Alan has quotes in his name, a decimal age and a null address, which covers CSV quoting,
     * non-integer numbers and a null part way along a dotted field.
     */
    private static List people = [
            [name: 'Ada', age: 36, address: [city: 'London']],
            [name: 'Alan "A"', age: 41.5, address: null],
    ]

    @Test
    void csvWritesColumnsWithDelimiterAndDottedNames() {
        def out = new ByteArrayOutputStream()
        ExportUtils.toCsv(out, people, ['name', 'age', 'address.city'], [delimiter: ';'])
        // Rows end in CRLF. The embedded quotes are doubled and the field is wrapped in quotes,
        // and the null address gives an empty last field.
        assert out.toString('UTF-8') == 'name;age;address.city\r\nAda;36;London\r\n"Alan ""A""";41.5;\r\n'
    }

    @Test
    void excelWritesLabelsAndTypedCells() {
        def out = new ByteArrayOutputStream()
        List records = people.collect { it + [born: LocalDate.of(2000, 1, 2)] }
        ExportUtils.toExcel(out, records, ['name', 'age', 'born', 'city'],
                [sheetName: 'People', labels: [name: 'Name', city: 'City']], { it.city = it.address?.city })
        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()))
        def sheet = workbook.getSheet('People')
        assert sheet.getRow(0).collect { it.stringCellValue } == ['Name', 'age', 'born', 'City']
        def ada = sheet.getRow(1)
        assert ada.getCell(0).stringCellValue == 'Ada'
        assert ada.getCell(1).numericCellValue == 36
        // GregorianCalendar counts months from zero, so 0 is January.
        assert ada.getCell(2).dateCellValue == new GregorianCalendar(2000, 0, 2).time
        assert ada.getCell(2).cellStyle.dataFormatString == 'yyyy-mm-dd'
        assert ada.getCell(3).stringCellValue == 'London'
        assert sheet.getRow(2).getCell(1).numericCellValue == 41.5
        assert sheet.getRow(2).getCell(3).stringCellValue == ''
        // The width comes from the column's longest text, 'Alan "A"' with 8 characters: 8 ×
        // 1.14388 = 9.15, truncated to 9, times 256 gives 2304.
        assert sheet.getColumnWidth(0) == (int) (8 * 1.14388) * 256
    }

    static class Item {
        String name
        Map address
    }

    @Test
    void objectRecordsExcel2007FlagAndFalsyOrLongCells() {
        def out = new ByteArrayOutputStream()
        ExportUtils.toCsv(out, [new Item(name: 'Pen')], ['name'])
        assert out.toString('UTF-8') == 'name\r\nPen\r\n'

        out = new ByteArrayOutputStream()
        // With an empty field list, the columns follow the map's keys in order.
        ExportUtils.toExcel(out, [[zero: 0, no: false, id: 7L, absent: null]], [], [excel2007: true])
        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()))
        assert workbook instanceof XSSFWorkbook
        def row = workbook.getSheetAt(0).getRow(1)
        assert row.getCell(0).numericCellValue == 0
        assert row.getCell(1).stringCellValue == 'false'
        assert row.getCell(2).numericCellValue == 7
        assert row.getCell(3).stringCellValue == ''
    }

    @Test
    void widthCapTempFilesWriteErrorsAndDottedObjectColumns() {
        def tempFiles = { new File(System.getProperty('java.io.tmpdir'), 'poifiles').list()?.size() ?: 0 }
        int before = tempFiles()
        def out = new ByteArrayOutputStream()
        ExportUtils.toExcel(out, [new Item(name: 'x' * 230, address: [city: 'Oslo'])], ['name', 'address.city'],
                [excel2007: true], null)
        assert tempFiles() == before
        def sheet = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0)
        // 230 × 1.14388 is about 263, which is above the 255-character cap.
        assert sheet.getColumnWidth(0) == 255 * 256
        assert sheet.getRow(1).getCell(1).stringCellValue == 'Oslo'

        def fullDisk = new OutputStream() { void write(int b) { throw new IOException('disk full') } }
        // Every write throws, so the IOException reaches the caller of toCsv.
        assertThrows(IOException) { ExportUtils.toCsv(fullDisk, people, ['name']) }
    }
}
