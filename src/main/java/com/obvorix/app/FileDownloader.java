/*
 * Runs one download per intent. It broadcasts DOWNLOADING first, then checks the HTTP status and
 * the content type before any byte reaches the file. It copies the body in chunks and broadcasts
 * PROGRESS after each one. Before writing each chunk it checks destroyed, which cancels the
 * download and deletes the file. Any IOException deletes the file and is reported as ERROR, and
 * the connection is closed in every case.
 */
package com.obvorix.app;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;


/**
 * Fetches FROM_URI over HTTP into TO_PATH. Its broadcasts carry every extra it was started with:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, ERROR (ERROR_MESSAGE) and
 * CANCELLED.
 */
public class FileDownloader extends WorkerService {


    public FileDownloader ()
    {
        super("FileDownloader", false);
        }


    @Override
    protected void onHandleIntent (final Intent intent)
    {
        final File file;
        HttpURLConnection connection = null;

        file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        broadcast("DOWNLOADING", intent);
        // unless overwriting, a file already at the path is the download
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists())
        {
            broadcast("DOWNLOADED", intent);
            return;
            }
        try {
            final ArrayList<String> unacceptable;
            final String contentType;
            final long totalBytes;
            long progressBytes = 0;

            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Integer division keeps only the class of the code, so 200 and 206 pass while 304 and
            // 404 give 3 and 4 and throw.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            contentType = connection.getContentType();
            unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lowercased, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg". List entries must be given in that form to match.
            if (contentType != null && unacceptable != null
                && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type: " + contentType);
            // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can be
            // -1.
            totalBytes = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    // Cancellation is seen only after a read returns data, so a stalled read
                    // delays it.
                    if (destroyed)
                    {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        return;
                        }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // A copy is sent so the progress extras are not added to the intent that later
                    // broadcasts reuse.
                    broadcast("PROGRESS", new Intent(intent)
                        .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                        .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            finally
            {
                out.close();
                in.close();
                }
            broadcast("DOWNLOADED", intent);
            }
        catch (IOException ex)
        {
            // When OVERWRITE let the download start, this also removes a file that was at the path
            // before.
            file.delete();
            // String.valueOf turns a null message into the text "null", so the extra is never
            // missing.
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(ex.getMessage())));
            }
        finally
        {
            if (connection != null)
                connection.disconnect();
            }
        }


}
