// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

/** loc .. loc+length; a length of RangeMax means "to the last one". */
public class Range {
    public static final long RangeMax = Long.MAX_VALUE;

    final long location;
    final long length;

    public Range(long location, long length) {
        this.location = location;
        this.length = length;
    }

    /** Last index, or -1 for "to the end". */
    long last() {
        return length == RangeMax ? -1 : location + length;
    }
}
