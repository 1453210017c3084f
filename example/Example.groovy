// Writes a few records as CSV and as Excel into the folder given as the first argument.
import tallario.commons.importexport.ExportUtils

import java.time.LocalDate

/**
 * Each Product becomes an object record whose properties the exporter reads by name.
 */
class Product {
    String name
    BigDecimal price
}

// Output goes to the first argument, or to target/example when no argument is given; mkdirs also
// creates any missing parent folders.
File dir = new File(args ? args[0] : 'target/example')
dir.mkdirs()

List people = [
        [name: 'Ada', age: 36, born: LocalDate.of(1985, 12, 10), address: [city: 'London']],
        [name: 'Alan', age: 41, born: LocalDate.of(1992, 6, 23), address: [city: 'Wilmslow']],
]
List products = [new Product(name: 'Pen', price: 1.5), new Product(name: 'Ink; blue', price: 4.25)]

// The dotted 'address.city' field reads the city out of each nested address map.
ExportUtils.toCsv("$dir/people.csv", people, ['name', 'age', 'address.city'], [delimiter: ';'])
ExportUtils.toCsv("$dir/products.csv", products, ['name', 'price'], [:], null)
// The closure copies address.city into a top-level city key so the plain 'city' column can read
// it.
ExportUtils.toExcel("$dir/people.xlsx", people, ['name', 'age', 'born', 'city'],
        [sheetName: 'People', excel2007: true, labels: [name: 'Name', born: 'Born', city: 'City']],
        { it.city = it.address.city })
ExportUtils.toExcel("$dir/people.xls", people)

// The folder's file names are sorted so the listing is the same on every run.
println "Wrote ${dir.list().sort().join(', ')} to $dir"
