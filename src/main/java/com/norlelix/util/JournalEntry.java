package com.norlelix.util;

/**
 * One call in the journal: its description and when it started and ended.
 */
public class JournalEntry {

    private String description;
    private long startTime;
    private long endTime;
    private boolean printable;

    /**
     * With printable false, toString gives an empty line; the description and start time are kept
     * but never shown.
     */
    public JournalEntry(String description, long startTime, boolean printable) {
        this.description = description;
        this.startTime = startTime;
        this.printable = printable;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * The journal line: the description and the start time, or nothing for an entry that is not
     * worth printing.
     */
    @Override
    public String toString() {
        return printable ? description + " " + startTime : "";
    }
}
