// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

public class IndexSet {
    final Range range;

    private IndexSet(Range range) {
        this.range = range;
    }

    public static IndexSet indexSetWithRange(Range range) {
        return new IndexSet(range);
    }

    public static IndexSet indexSetWithIndex(long index) {
        return new IndexSet(new Range(index, 0));
    }
}
