/*
 * Downloads one URL to one file per request on the IntentService worker, so requests run one after
 * another. Every reply carries all extras of its request, so a receiver can match it to the
 * download it asked for. Progress replies carry the bytes written so far and the total, and an
 * ERROR reply carries a message.
 */
package com.fennedex.rayyanstudio;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.fennedex.rayyanstudio.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.fennedex.rayyanstudio.extra.FROM_URI";
    /**
     * The main thread adds to it and the worker checks and removes from it, so it must be a
     * concurrent set. A mark is per URI, so while set it stops every download of that URI.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here because a queued intent would wait behind the running download.
        // Its queued copy clears the mark once the downloads sent before it have run.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static Intent reply(Intent request, String name) {
        return new Intent("com.fennedex.rayyanstudio.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(FROM_URI);
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra("com.fennedex.rayyanstudio.extra.TO_PATH"));
        // Without OVERWRITE an existing file is left alone, and the request ends with ERROR before
        // any DOWNLOADING reply.
        if (file.exists() && !intent.getBooleanExtra("com.fennedex.rayyanstudio.extra.OVERWRITE", false)) {
            broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra("com.fennedex.rayyanstudio.extra.ERROR_MESSAGE", file + " exists"));
            return;
        }
        broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.fennedex.rayyanstudio.extra.ACCEPT_HEADER"));
            // String.valueOf turns a missing content type into the text null. The type is cut at
            // the first semicolon, so text/html; charset=utf-8 is compared as text/html.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (intent.getStringArrayListExtra("com.fennedex.rayyanstudio.extra.UNACCEPTABLE_MIME_TYPES").contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // Minus one when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at zero means the first chunk always sends a PROGRESS report.
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel mark is checked before each read, so a cancel takes effect after the
                // current chunk.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most about four progress reports a second.
                    if (System.currentTimeMillis() - reported >= 250) {
                        reported = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                                .putExtra("com.fennedex.rayyanstudio.extra.PROGRESS_BYTES", done)
                                .putExtra("com.fennedex.rayyanstudio.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Because the mark stays set until the queued CANCEL runs, a download of the same URI
            // queued before that CANCEL also ends here, after writing nothing.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            } else {
                broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Removing the partial file means a later request without OVERWRITE is not refused
            // because of it.
            file.delete();
            broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra("com.fennedex.rayyanstudio.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every path, including cancel and error.
                connection.disconnect();
            }
        }
    }
}
