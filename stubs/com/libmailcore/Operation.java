// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import android.os.Handler;
import android.os.Looper;

/** Runs on its session's background thread; the callback is posted to the main looper. */
abstract class Operation {
    private final MailSession session;

    Operation(MailSession session) {
        this.session = session;
    }

    abstract void run() throws Exception;

    public void start(final OperationCallback callback) {
        session.enqueue(() -> {
            MailException error = null;
            try {
                run();
            } catch (Exception e) {
                error = new MailException(e);
            }
            final MailException failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback == null) {
                    return;
                }
                if (failure == null) {
                    callback.succeeded();
                } else {
                    callback.failed(failure);
                }
            });
        });
    }
}
