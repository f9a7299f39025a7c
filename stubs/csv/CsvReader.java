// Stand-in for a CSV reader library that no registry serves: reads records one at a time and
// hands the parsing on to Apache Commons CSV.
package csv;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CsvReader {
    private final CSVParser parser;
    private final Iterator<CSVRecord> records;

    public CsvReader(Reader reader) throws IOException {
        parser = CSVFormat.DEFAULT.parse(reader);
        records = parser.iterator();
    }

    /** The next record's fields, or null after the last. */
    public String[] readLine() {
        return records.hasNext() ? records.next().values() : null;
    }

    public void close() throws IOException {
        parser.close();
    }
}
