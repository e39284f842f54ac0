/*
 * Copies an exported recording or offline file from page JavaScript into a document the user
 * creates. start validates metadata read from a page global and opens the create-document picker
 * with request code 106. onFilePicked opens the chosen stream and calls writeNextChunk, which
 * fetches one base64 chunk per evaluateJavascript callback and calls itself from that callback
 * until done. A non-null exportId marks an active export, and closeWithMessage ends every path
 * by closing the stream, clearing the id and deleting the page global.
 */
package ru.jalsalio.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.OutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Сохранение экспорта из WebView по частям в файл, выбранный пользователем через
 * Storage Access Framework.
 */
final class MediaExporter {
    private final Activity activity;
    private final WebView webView;
    private OutputStream output;
    private String exportId;
    private long expectedSize;
    private long writtenBytes;
    private int chunkIndex;
    private int chunkCount;
    /**
     * Chooses both the page global and how a chunk is read: a chunk(i) call for offline files, a
     * chunks[i] index otherwise.
     */
    private boolean offline;

    MediaExporter(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    private String globalName() {
        return offline ? "window.jalsalioOfflineExport" : "window.jalsalioRecordingExport";
    }

    private void closeWithMessage(String message) {
        try {
            if (output != null) output.close();
        } catch (Exception ignored) {
        }
        output = null;
        exportId = null;
        webView.evaluateJavascript("delete " + globalName(), null);
        if (message != null) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void writeNextChunk() {
        if (exportId == null || output == null) return;
        String location = webView.getUrl() == null ? "" : webView.getUrl();
        // The page is re-checked before every chunk, so navigating away from an app URL aborts the
        // export.
        if (!MainActivity.isAppUri(Uri.parse(location))) {
            closeWithMessage("Сохранение прервано");
            return;
        }
        if (chunkIndex == chunkCount) {
            boolean complete = writtenBytes == expectedSize;
            closeWithMessage(!complete ? "Сохранение прервано"
                    : offline ? "Файл сохранён" : "Запись сохранена");
            return;
        }
        String chunk = globalName() + (offline
                ? ".chunk(" + chunkIndex + ")"
                : ".chunks[" + chunkIndex + "]");
        // Yields the chunk only while the global still describes this export, else null, which
        // fails the string check below; offline chunk 3 reads chunk(3).
        String expression = globalName() + "?.meta.id===" +
                JSONObject.quote(exportId) + "?" + chunk + ":null";
        webView.evaluateJavascript(expression, json -> {
            if (output == null) return;
            try {
                Object value = new JSONTokener(json).nextValue();
                // 65,536 base64 characters decode to at most 49,152 bytes, bounding each write.
                if (!(value instanceof String) || ((String) value).length() > 65536) {
                    throw new Exception();
                }
                byte[] data = Base64.decode((String) value, Base64.NO_WRAP);
                writtenBytes += data.length;
                // Counted before writing, so excess bytes from the page are never written.
                if (writtenBytes > expectedSize) throw new Exception();
                output.write(data);
                chunkIndex++;
                writeNextChunk();
            } catch (Exception error) {
                closeWithMessage("Не удалось сохранить файл полностью");
            }
        });
    }

    void start(String id, boolean offline) {
        // Only one export at a time, and the id must be 36 hex digits or dashes, the UUID shape.
        if (exportId != null || id == null || !id.matches("[a-fA-F0-9-]{36}")) return;
        this.offline = offline;
        exportId = id;
        String expression = "JSON.stringify(" + globalName() + "?.meta||null)";
        webView.evaluateJavascript(expression, json -> {
            try {
                // The callback receives JSON text of a string, so it is parsed twice; missing
                // metadata arrives as the string null, which JSONObject rejects.
                JSONObject meta = new JSONObject((String) new JSONTokener(json).nextValue());
                if (!exportId.equals(meta.getString("id"))) throw new Exception();
                expectedSize = meta.getLong("size");
                chunkCount = meta.getInt("count");
                if (expectedSize < 1 || expectedSize > 100L * 1024 * 1024
                        || chunkCount < 1 || chunkCount > 2200) {
                    throw new Exception();
                }
                String type = meta.getString("mime");
                if (offline ? !"application/octet-stream".equals(type)
                        : !type.startsWith("audio/webm") && !type.startsWith("audio/mp4")) {
                    throw new Exception();
                }
                // Slashes, backslashes and control characters become underscores, and the name is
                // cut to 180 characters before it is offered as the title.
                String name = meta.getString("name")
                        .replaceAll("[\\\\/\\p{Cntrl}]", "_");
                if (name.length() > 180) name = name.substring(0, 180);
                // Parameters after a semicolon are dropped from the type, so
                // audio/webm;codecs=opus becomes audio/webm.
                activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(type.split(";")[0])
                        .putExtra(Intent.EXTRA_TITLE, name), 106);
            } catch (Exception error) {
                closeWithMessage("Не удалось подготовить файл");
            }
        });
    }

    void onFilePicked(int resultCode, Intent data) {
        if (exportId == null) return;
        if (resultCode != Activity.RESULT_OK || data == null) {
            closeWithMessage(null);
            return;
        }
        try {
            output = activity.getContentResolver().openOutputStream(data.getData(), "w");
            chunkIndex = 0;
            writtenBytes = 0;
            writeNextChunk();
        } catch (Exception error) {
            closeWithMessage("Не удалось открыть файл");
        }
    }

    void cancel() {
        closeWithMessage(null);
    }
}
