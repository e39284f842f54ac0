/*
 * Stand-in for the system's download service behind DownloadManager, which the host (Robolectric)
 * only records: each enqueued request gets an id from 1, as the system gives them, and its URL is
 * fetched with the request's headers into its destination, or a file of the service's own, on a
 * thread of its own; a query reports the download's status (running,
 * successful, or failed on an HTTP or network error), openDownloadedFile serves the file, and
 * remove drops the download and its file.
 */
package stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class ShadowDownloadService {
    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();

    private static final class Download {
        volatile int status = DownloadManager.STATUS_RUNNING;
        volatile int reason;
        File file;
    }

    /** A fresh device: no downloads, and the next id is 1. */
    public static void reset() {
        for (long id : downloads.keySet()) drop(id);
        nextId.set(1);
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        List<Pair<String, String>> headers = ReflectionHelpers.getField(request, "mRequestHeaders");
        long id = nextId.getAndIncrement();
        Download download = new Download();
        downloads.put(id, download);
        Thread thread = new Thread(() -> fetch(uri.toString(), destination, headers, download), "download-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    /** Fetches the URL with the request's headers into its destination, or a file of the service's own. */
    private static void fetch(String url, Uri destination, List<Pair<String, String>> headers, Download download) {
        try {
            File file = destination != null ? new File(destination.getPath()) : File.createTempFile("download", ".bin");
            if (destination == null) file.deleteOnExit();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            for (Pair<String, String> header : headers) connection.addRequestProperty(header.first, header.second);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    download.reason = code;
                    download.status = DownloadManager.STATUS_FAILED;
                    return;
                }
                file.getParentFile().mkdirs();
                try (InputStream input = connection.getInputStream()) {
                    Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                connection.disconnect();
            }
            download.file = file;
            download.status = DownloadManager.STATUS_SUCCESSFUL;
            // A download removed while it ran keeps no file.
            if (!downloads.containsValue(download)) file.delete();
        } catch (Exception e) {
            download.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            download.status = DownloadManager.STATUS_FAILED;
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[] {
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON});
        for (Map.Entry<Long, Download> entry : downloads.entrySet()) {
            boolean wanted = ids == null;
            for (long id : ids == null ? new long[0] : ids) wanted |= id == entry.getKey();
            if (wanted) cursor.addRow(new Object[] {entry.getKey(), entry.getValue().status, entry.getValue().reason});
        }
        return cursor;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        Download download = downloads.get(id);
        if (download == null || download.status != DownloadManager.STATUS_SUCCESSFUL) {
            throw new FileNotFoundException("No downloaded file for " + id);
        }
        return ParcelFileDescriptor.open(download.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Implementation
    protected int remove(long... ids) {
        return drop(ids);
    }

    private static int drop(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download download = downloads.remove(id);
            if (download == null) continue;
            if (download.file != null) download.file.delete();
            removed++;
        }
        return removed;
    }
}
