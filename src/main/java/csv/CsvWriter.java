package csv;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes rows of cells joined by the separator and ended by lineEnd. A quote or escape of '\0'
 * means none; a null cell is written empty.
 */
public class CsvWriter {
    private final Writer writer;
    private final char separator, quote, escape;
    private final String lineEnd;

    public CsvWriter(Writer writer, char separator, char quote, char escape, String lineEnd) {
        this.writer = writer;
        this.separator = separator;
        this.quote = quote;
        this.escape = escape;
        this.lineEnd = lineEnd;
    }

    public void writeRow(String[] row) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) line.append(separator);
            String cell = row[i] == null ? "" : row[i];
            if (quote == '\0') {
                line.append(cell);
                continue;
            }
            line.append(quote);
            for (char c : cell.toCharArray()) {
                if (escape != '\0' && (c == quote || c == escape)) line.append(escape);
                line.append(c);
            }
            line.append(quote);
        }
        writer.write(line.append(lineEnd).toString());
    }

    public void close() throws IOException {
        writer.close();
    }
}
