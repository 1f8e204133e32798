/*
 * Serves download requests through an IntentService, whose single worker handles queued intents in
 * arrival order, so downloads never overlap. Cancellation is shared state: onStartCommand marks
 * the URI in the synchronized set, and the worker checks that mark and removes it before starting,
 * between reads and after finishing. The bytes go to a .part file that is renamed to the target
 * only after a full read, so the target path is never left holding a partial file from here.
 */
package teldedor.radioafrique;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Each result broadcast carries the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, 0 when unknown), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). CANCEL is caught in onStartCommand, so it reaches
 * the running download at once; it also answers CANCELLED for a URI that is not downloading.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "teldedor.radioafrique.extra.";
    private static final String BROADCAST = "teldedor.radioafrique.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "teldedor.radioafrique.FileDownloader.action.CANCEL";

    /** URIs to cancel; the download of the URI, or else the CANCEL request itself, clears them. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marking here matters because the worker is busy with the running download; a CANCEL
        // queued behind that download would only be handled once the download had ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        // By the time a CANCEL is handled, any queued or running download of its URI has already
        // taken the mark and answered CANCELLED. A mark that is still present means nothing
        // consumed it, so this request answers CANCELLED itself and clears the mark.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (this.cancelled.remove(from)) {
                send("CANCELLED", intent);
            }
            return;
        }
        // A request whose URI was cancelled while it waited in the queue ends here without opening
        // a connection.
        if (this.cancelled.remove(from)) {
            send("CANCELLED", intent);
            return;
        }
        send("DOWNLOADING", intent);
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(to.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(from);
            // HttpURLConnection follows redirects only within one protocol; this loop takes the rest.
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // The loop stops on any non-3xx code, on a 3xx without Location, or after five
                // followed hops. In the last two cases the 3xx response falls through to the 2xx
                // check below and is reported as an HTTP error.
                if (code / 100 != 3 || redirects == 5 || connection.getHeaderField("Location") == null) {
                    break;
                }
                url = new URL(url, connection.getHeaderField("Location"));
                connection.disconnect();
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength gives -1 when the length is missing or too large for an int, and
            // the max turns that into 0, meaning unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            to.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // The mark is checked only after a read returns, so a stalled server can delay
                    // a cancel by up to the 30 s read timeout.
                    if (this.cancelled.remove(from)) {
                        out.close();
                        part.delete();
                        send("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two updates a second: the notification drops faster ones.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
            // A cancel that came after the last read is too late: the file is complete.
            this.cancelled.remove(from);
            send("DOWNLOADED", intent);
        } catch (IOException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the request so the message extra never lands on the caller's intent.
     */
    private void error(Intent request, String message) {
        send("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * Every request extra, including FROM_URI and TO_PATH, travels with the broadcast so receivers
     * can tell which download it reports. Because of the added category, a receiver's filter must
     * list CATEGORY_DEFAULT to match.
     */
    private void send(String result, Intent request) {
        Intent intent = new Intent(BROADCAST + result).putExtras(request).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
