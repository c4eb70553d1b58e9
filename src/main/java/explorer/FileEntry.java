/*
 * Holds the four display fields of one explorer row; they are final and package-visible, so
 * FileEntryAdapter in the same package reads them directly.
 */
package explorer;

/**
 * One line of the file explorer. type is 0 for a folder, 1 for a file, 2 for the parent "..";
 * info is the date or the element count. The directory flag is not shown by the row.
 */
public class FileEntry {
    final int type;
    final String name;
    final String info;
    final String size;

    public FileEntry(int type, String name, boolean isDirectory, String info, String size) {
        this.type = type;
        this.name = name;
        this.info = info;
        this.size = size;
    }
}
