/*
 * Writes a list of records, either maps or objects, as CSV or as an Excel sheet, to a named file
 * or a given stream. Both formats share one path: each record may first be copied into a map and
 * passed to the exporter closure, then each value is looked up by column name with
 * ObjectUtils.getValue. The Excel path also tracks the longest text per column to size its widths.
 * Each stream-based method closes the stream it writes to.
 */
package tallario.commons.importexport

import tallario.commons.utils.DateUtils
import tallario.commons.utils.ObjectUtils

import groovy.util.logging.Slf4j

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.DataFormat
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.streaming.SXSSFWorkbook

/**
 * Exports records to supported file formats
 */
@Slf4j
class ExportUtils {

    /**
     * Opens a new FileOutputStream for the file, so any existing file is replaced, then hands it
     * to the stream overload.
     */
    static void toCsv(String filename, List recordset, List<String> columns = [], Map exportProperties = [:], Closure exporter = { null }) {
        log.info("EXPORTING FILE '$filename'")
        toCsv(outputStreamFromFilename(filename), recordset, columns, exportProperties, exporter)
    }

    static void toCsv(OutputStream os, List recordset, List<String> columns = [], Map exportProperties = [:], Closure exporter = { null }) {
        char delimiter = (exportProperties.delimiter != null) ? exportProperties.delimiter as char : CSVFormat.DEFAULT.delimiter
        Character quote = null
        // A missing quote key keeps the CSV default quote, while a quote key set to null or an
        // empty string turns quoting off.
        if (!exportProperties.containsKey('quote')) {
            quote = CSVFormat.DEFAULT.quoteCharacter
        } else {
            quote = exportProperties.quote ? (exportProperties.quote as Character) : null
        }
        log.info("Writing CSV with delimiter: '$delimiter', quote: '$quote'")

        CSVFormat csvFormat = CSVFormat.DEFAULT
                .withDelimiter(delimiter)
                .withQuote(quote)

        PrintWriter writer = new PrintWriter(os)
        CSVPrinter printer = new CSVPrinter(writer, csvFormat)
        // The header row prints the raw column names; labels are not applied in CSV.
        printer.printRecord(columns)
        for (record in recordset) {
            // The default exporter { null } is a non-null closure and so is truthy, which means
            // records are copied into maps unless the caller passes null explicitly.
            if (exporter) {
                Map normalizedRecord = [:]
                if (record in Map) {
                    normalizedRecord.putAll(record)
                } else { // other objects: copy their properties
                    Map properties = record.properties
                    normalizedRecord.putAll(properties)
                    if (properties.id) {
                        normalizedRecord.id = properties.id
                    }
                }
                // The exporter edits normalizedRecord in place; its return value is ignored, and
                // the original record is left untouched.
                exporter(normalizedRecord)
                record = normalizedRecord
            }

            for (field in columns) {
                def value = ObjectUtils.getValue(record, field)
                printer.print(value)
            }
            printer.println()
        }
        // Closing the PrintWriter also closes the stream passed in.
        writer.flush()
        writer.close()
        // A PrintWriter hides write errors behind its error flag, so a failed write is raised here.
        if (writer.checkError()) {
            throw new IOException('Writing the CSV failed')
        }
    }

    static void toExcel(String filename, List recordset, List<String> columns = [], Map exportProperties = [:], Closure exporter = { null }) {
        log.info("EXPORTING FILE '$filename'")
        toExcel(outputStreamFromFilename(filename), recordset, columns, exportProperties, exporter)
    }

    static void toExcel(OutputStream os, List recordset, List<String> columns = [], Map exportProperties = [:], Closure exporter = { null }) {
        String sheetName = exportProperties.sheetName ?: 'Export'
        Boolean excel2007 = (exportProperties.excel2007 == null) ? false : exportProperties.excel2007
        Map labels = exportProperties.labels ?: [:]

        // A true excel2007 flag selects SXSSFWorkbook (.xlsx); false or absent selects HSSFWorkbook (.xls).
        Workbook workbook = excel2007 ? new SXSSFWorkbook() : new HSSFWorkbook()
        Sheet sheet = workbook.createSheet(sheetName)
        // Date cells need a date format, or Excel shows them as plain serial numbers.
        DataFormat dataFormat = workbook.createDataFormat()
        CellStyle dateStyle = workbook.createCellStyle()
        dateStyle.setDataFormat(dataFormat.getFormat('yyyy-mm-dd'))
        CellStyle dateTimeStyle = workbook.createCellStyle()
        dateTimeStyle.setDataFormat(dataFormat.getFormat('yyyy-mm-dd hh:mm:ss'))

        // Without explicit columns, the keys of the first record become the columns, so this
        // expects map records.
        if (recordset && !columns) {
            columns = recordset[0].collect { it.key }
        }

        Row row
        Cell c
        def fieldsMaxSize = [:]

        // SHEET HEADER
        row = sheet.createRow(0) // 0 - HEADER ROW
        def i = 0
        for (column in columns) {
            // A label falls back to the column name when labels has no entry for it.
            def label = labels[column] ?: column
            c = row.createCell(i)
            c.setCellValue(label)
            // Groovy ranks null below any number, so the first comparison for each column always
            // stores the size.
            if (fieldsMaxSize[column] < label.size()) {
                fieldsMaxSize[column] = label.size()
            }
            i++
        }

        // SHEET ROWS
        def rowCount = 1
        for (record in recordset) {
            row = sheet.createRow(rowCount)
            if (exporter) {
                Map normalizedRow = [:]
                if (record in Map) {
                    normalizedRow.putAll(record)
                } else { // other objects: copy their properties
                    Map properties = record.properties
                    normalizedRow.putAll(properties)
                    if (properties.id) {
                        normalizedRow.id = properties.id
                    }
                }
                exporter(normalizedRow)
                record = normalizedRow
            }

            // COLUMNS
            i = 0
            for (field in columns) {
                c = row.createCell(i)
                Object value = ObjectUtils.getValue(record, field)

                // Only a null value leaves the cell empty, but it still counts toward the column
                // width below.
                if (value != null) {
                    switch (value.getClass()) {
                        // The cases match on the exact class.
                        case [Integer, Long, Short, Double, Float, BigDecimal]: // Number
                            c.setCellType(Cell.CELL_TYPE_NUMERIC)
                            c.setCellValue(value as Double)
                            break
                        case [LocalDate, LocalDateTime]:
                            c.setCellType(Cell.CELL_TYPE_BLANK)
                            c.setCellValue(DateUtils.toDate(value))
                            c.setCellStyle(value in LocalDate ? dateStyle : dateTimeStyle)
                            break
                        case Date:
                            c.setCellType(Cell.CELL_TYPE_BLANK)
                            c.setCellValue(value)
                            c.setCellStyle(dateTimeStyle)
                            break
                        default:
                            c.setCellType(Cell.CELL_TYPE_STRING)
                            c.setCellValue(value.toString())
                            break
                    }
                }

                // The width uses value.toString(), so a null value counts as four characters.
                if (fieldsMaxSize[field] < value.toString().size()) {
                    fieldsMaxSize[field] = value.toString().size()
                }
                i++
            }
            rowCount++
        }

        i = 0
        for (field in columns) {
            // For example, a longest entry of 10 characters gives (Integer)(10 * 1.14388) = 11,
            // times 256 is 2816, since POI widths are in 1/256ths of a character.
            // Excel allows at most 255 characters, so wider columns are capped there.
            def width = (Integer) (fieldsMaxSize[field] * 1.14388) * 256
            sheet.setColumnWidth(i, Math.min(width, 255 * 256))
            i++
        }

        // Writing closes the stream passed in after the flush.
        workbook.write(os)
        os.flush()
        os.close()
        // The streaming workbook then deletes its temporary files.
        if (workbook instanceof SXSSFWorkbook) {
            workbook.dispose()
        }
    }

    /**
     * Used by both filename overloads; the caller owns the returned stream until the stream
     * overload closes it.
     */
    private static FileOutputStream outputStreamFromFilename(String filename) {
        File file = new File(filename)
        new FileOutputStream(file)
    }
}
