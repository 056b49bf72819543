package au.com.priritra.bamboo.model;

/**
 * One part of the data that a {@code CsvExporter} finds: where the next part starts and how
 * long the last part was.
 */
public class PageHolder {

    private int nextOffset;
    private int lastLength;

    public int getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(int nextOffset) {
        this.nextOffset = nextOffset;
    }

    public int getLastLength() {
        return lastLength;
    }

    public void setLastLength(int lastLength) {
        this.lastLength = lastLength;
    }
}
