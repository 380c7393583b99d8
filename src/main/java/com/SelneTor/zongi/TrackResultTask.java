package com.SelneTor.zongi;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of a track in the background, from a local file or from a URL. A missing or
 * unreachable audio is reported with status -1, an unreadable one with -3; the listener then
 * gets the result, null when nothing was read.
 */
final class TrackResultTask extends AsyncTask<String, Void, TrackResult> {
    interface TrackResultListener {
        void onResult(TrackResult result);

        void onMessage(String message, int status);
    }

    private final TrackResultListener listener;
    private String message;
    private int status;

    TrackResultTask(TrackResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... sources) {
        String source = sources[0];
        InputStream audio;
        try {
            // A source containing a scheme separator is opened as a URL, anything else as a file
            // path. Failing to open it reports status -1.
            audio = source.contains("://") ? new URL(source).openStream() : new FileInputStream(source);
        } catch (IOException e) {
            fail(e, -1);
            return null;
        }
        // Closing the buffered stream also closes the audio stream it wraps.
        try (InputStream in = new BufferedInputStream(audio)) {
            return new TrackResult(TrackInfo.read(in));
        } catch (IOException e) {
            fail(e, -3);
            return null;
        }
    }

    private void fail(IOException e, int status) {
        // getMessage may return null; String.valueOf makes it "null", so onPostExecute still
        // reports the failure.
        this.message = String.valueOf(e.getMessage());
        this.status = status;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // message stays null on success, so onMessage is only called after a failure. onResult is
        // always called, with null after a failure.
        if (message != null) {
            listener.onMessage(message, status);
        }
        listener.onResult(result);
    }
}
