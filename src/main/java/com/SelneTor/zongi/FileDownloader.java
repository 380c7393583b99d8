/*
 * Downloads one URL per request to a file on the service's worker thread. It sends broadcasts that
 * copy the request's extras at the start, after each chunk, and on completion, cancellation or
 * failure. Cancel requests are noted on the main thread in onStartCommand, into a map of cancel
 * times shared with the worker, which checks it before starting and after each chunk. A request
 * counts as cancelled when a cancel for its URI is at least as late as the request's own
 * timestamp.
 */
package com.SelneTor.zongi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. The CANCEL action stops a
 * running or queued download of FROM_URI that was requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.SelneTor.zongi.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.SelneTor.zongi.FileDownloader.broadcast.";
    private static final String EXTRA = "com.SelneTor.zongi.extra.";

    /** The time of the last cancel of each URI. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Runs on the main thread, so a cancel reaches a download that the worker is running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time, so it stops every request for that
            // URI made up to now.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents still reach the worker queue but do nothing there, since their work was
        // done in onStartCommand.
        if (!ACTION_CANCEL.equals(request.getAction())) {
            download(request);
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request stamped 1000 is stopped by a cancel at 1500, but a new request stamped 2000 is
        // not; a request without a stamp counts as 0, so any cancel of its URI stops it.
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void send(String event, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                AudioCacheSaver.reply(BROADCAST + event, request));
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(request)) {
            send("CANCELLED", request);
            return;
        }
        // An existing file counts as done without fetching, unless OVERWRITE is set.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send("DOWNLOADED", request);
            return;
        }
        send("DOWNLOADING", request);
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Reading the content type makes the connection; a type such as text/html;
            // charset=utf-8 is cut to text/html, and a missing type becomes the string null.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(uri + " is " + type);
            }
            // Stays -1 when the server sends no length, and is passed on in the progress
            // broadcasts as is.
            long total = connection.getContentLengthLong();
            long done = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // The cancel check runs after each written chunk, so a cancel stops the copy
                // within one further read of up to 16384 bytes.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; cancelled = isCancelled(request)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // A copy of the request carries the counts, so the request's own extras stay
                    // unchanged for the final broadcast.
                    send("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (cancelled) {
                // The partial file is deleted so that a later request without OVERWRITE does not
                // take it for a finished download through the exists check above.
                file.delete();
                send("CANCELLED", request);
            } else {
                send("DOWNLOADED", request);
            }
        } catch (IOException e) {
            file.delete();
            // A null exception message is sent as the string null.
            send("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
