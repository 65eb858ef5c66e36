/*
 * Works through every spec in order in the background, copying each zip entry to a path built from
 * the destination and the entry name. Progress is published after each entry, directories
 * included, so a zip of 3 entries gives 1/3, 2/3 and 3/3. On success the result holds the same
 * specs that came in.
 */
package eu.alnerio.android.os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks each spec's zip file into its destination directory. Progress is published as
 * {done, total} entries of the zip being unpacked.
 */
public class UnzipAsyncTask extends BaseAsyncTask<UnzipAsyncTask.Spec, Integer, AsyncTaskResult<UnzipAsyncTask.Spec[]>> {

    public static class Spec {
        public File zipFile;
        public File destination;
    }

    @Override
    protected AsyncTaskResult<Spec[]> doInBackground(Spec... specs) {
        // One 8 KB buffer is reused for every entry of every zip.
        final byte[] buffer = new byte[8192];

        // Any failure ends the whole task, and only the error is returned.
        try {
            for (Spec spec : specs) {
                ZipFile zip = new ZipFile(spec.zipFile);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                // total is the zip's own entry count, so progress starts again from zero for each
                // spec.
                int done = 0, total = zip.size();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File file = new File(spec.destination, entry.getName());

                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // Parent directories are made first because a file entry can come before
                        // its directory entry, or have none at all.
                        file.getParentFile().mkdirs();
                        InputStream input = zip.getInputStream(entry);
                        OutputStream output = new FileOutputStream(file);
                        for (int length; (length = input.read(buffer)) != -1;) {
                            output.write(buffer, 0, length);
                        }
                        output.close();
                        input.close();
                    }

                    publishProgress(++done, total);
                }

                zip.close();
            }
        } catch (IOException e) {
            return new AsyncTaskResult<Spec[]>(e);
        }

        return new AsyncTaskResult<Spec[]>(specs);
    }
}
