/*
 * Downloads an HTTP response body into a file and returns that File inside a Response.
 * initResponse receives the open connection and resolves the target. When a directory is given,
 * the file name comes from Content-Disposition. It then makes sure the parent directory exists and
 * streams the body in 8 KB chunks, publishing cumulative progress. The listener and processor
 * setters narrow the base types to this task's Response.
 */
package eu.alnerio.android.os;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the response body into a file.
 */
public class FileReaderAsyncTask<Req extends ReaderAsyncTask.Request>
        extends ReaderAsyncTask<Req, File, FileReaderAsyncTask.Response> {

    public void setResponseListener(ResponseListener listener) {
        super.setResponseListener(listener);
    }

    public void setBackgroundProcessor(BackgroundProcessor processor) {
        super.setBackgroundProcessor(processor);
    }

    @Override
    protected Response[] initResponses(int size) {
        return new Response[size];
    }

    @Override
    protected Response initResponse(File data) {
        Response response = new Response();

        response.setData(data);

        return response;
    }

    @Override
    protected Response initResponse(HttpURLConnection urlConnection, ReaderAsyncTask.Request req)
            throws IOException {

        BufferedInputStream input;
        OutputStream output;

        final byte[] buffer = new byte[8192];
        // The cast expects this class's Request, and any other Request subclass fails with
        // ClassCastException.
        final FileReaderAsyncTask.Request request = (FileReaderAsyncTask.Request) req;
        File destination = request.destination;

        int length, readBytes = 0, total = -1;

        // For a directory destination, the file name comes from Content-Disposition. For example,
        // attachment; filename="a.zip"; size=5 saves to a.zip inside the directory. Without that
        // header, or without a filename in it, the download stops with IllegalArgumentException.
        if (destination.isDirectory()) {
            String filename;
            String disposition = urlConnection.getHeaderField("Content-Disposition");

            if (disposition == null || !disposition.contains("filename=")) {
                throw new IllegalArgumentException(
                        "Filename not specified and cannot be found in HTTP headers");
            }

            // Takes the text after the first "filename=", cuts it at the next semicolon, and drops
            // quotes and outer spaces. For example, filename="a b.zip" becomes a b.zip.
            filename = disposition.split("filename=", 2)[1].split(";", 2)[0].replace("\"", "").trim();
            // keep only the last path segment so the file stays inside the destination directory
            filename = new File(filename).getName();
            destination = new File(destination, filename);
        }

        // A missing header leaves total at -1, while a value that does not parse as an int throws
        // NumberFormatException.
        total = urlConnection.getHeaderField("Content-Length") == null
                ? -1 : Integer.parseInt(urlConnection.getHeaderField("Content-Length"));

        File dir = destination.getParentFile();

        // getParentFile returns null for a bare relative name such as "a.zip", so the destination
        // needs a directory part.
        if (dir == null) {
            throw new IOException("Directory is null");

        } else if (dir.exists() && !dir.isDirectory()) {
            throw new IOException("Parent exists but it's not a directory");

        } else if (!dir.exists()) {
            // The result of mkdirs is not used. The isDirectory check below decides whether the
            // directory is usable.
            dir.mkdirs();

            if (!dir.isDirectory()) {
                throw new IOException("Make directory failed");
            }
        }

        input = new BufferedInputStream(urlConnection.getInputStream());
        output = null;

        try {
            output = new FileOutputStream(destination);

            for (;(length = input.read(buffer)) != -1;) {
                readBytes += length;

                // readBytes is a running total. For a 20000-byte body where every read fills the
                // buffer, this reports 8192, 16384, then 20000 against total.
                publishProgress(PROGRESS_PARTIAL, readBytes, total);

                output.write(buffer, 0, length);
            }

            // After the loop, a final report passes null instead of PROGRESS_PARTIAL and total in
            // both count slots, which gives -1, -1 when the length is unknown.
            publishProgress(null, total, total);

            output.flush();
        } finally {
            // output can still be null if opening the file threw, and input is closed in every
            // case.
            if (output != null) {
                output.close();
            }
            input.close();
        }

        Response response = new Response();

        response.setData(destination);

        return response;
    }

    public interface BackgroundProcessor extends
            ReaderAsyncTask.BackgroundProcessor<FileReaderAsyncTask.Response> {
    }

    public interface ResponseListener extends
            ReaderAsyncTask.ResponseListener<FileReaderAsyncTask.Response> {
    }

    public static class Response extends ReaderAsyncTask.Response<File> {
    }

    public static class Request extends ReaderAsyncTask.Request {
        private File destination;

        public Request(String url, File destination) {
            super(url);

            // A null destination fails here, at construction, rather than later inside
            // initResponse.
            if (destination == null) {
                throw new IllegalArgumentException("Destination not specified");
            }

            this.destination = destination;
        }

        public Request(String url, File destination, RequestMethod method) {
            super(url, method);

            this.destination = destination;
        }
    }
}
