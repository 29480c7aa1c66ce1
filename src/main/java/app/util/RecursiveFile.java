/*
 * Extends File with a recursive copy and a recursive delete. copyDir creates this path, then for
 * each child of the source builds a RecursiveFile at the same name below this path and recurses
 * into subdirectories. copyFile streams bytes in 4 KB chunks and overwrites the target. delete
 * empties a directory depth-first before removing it.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecursiveFile extends File {

    public RecursiveFile(String dirPath) {
        super(dirPath);
    }

    public boolean copyDir(File source) throws IOException {

        // The result of mkdirs is not checked, so an already existing directory is accepted.
        this.mkdirs();

        // source must be an existing, readable directory. listFiles returns null otherwise.
        for (File file : source.listFiles()) {
            if (file.isDirectory()) {
                boolean isSubChanged = new RecursiveFile(this.getAbsolutePath() + "/" + file.getName()).copyDir(file);
                if (!isSubChanged)
                    Logger.e("iPassFile", "Failed to copy sub directory");
            } else {
                new RecursiveFile(this.getAbsolutePath() + "/" + file.getName()).copyFile(file);
            }
        }

        return true;
    }

    public boolean copyFile(File source) throws IOException {

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(source);
            // FileOutputStream replaces any existing file at this path.
            out = new FileOutputStream(this);

            byte[] buf = new byte[4096];
            int len;
            // Copies until read returns -1 at end of stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            return false;
        } finally {
            // Both streams are closed on success and on an exception, the output stream first.
            if (out != null)
                out.close();
            if (in != null)
                in.close();
        }
    }

    @Override
    public boolean delete() {

        // A path that is neither a file nor a directory (for example one that does not exist)
        // returns true without calling File.delete.
        if (!this.isFile()) {

            if (this.isDirectory()) {
                File[] files = this.listFiles();

                // The result of each child delete is ignored. If any child remains, super.delete
                // on the directory returns false.
                for (File file : files) {
                    if (file.isFile())
                        file.delete();
                    else if (file.isDirectory()) {
                        new RecursiveFile(file.getAbsolutePath()).delete();
                    }
                }
            } else {
                return true;
            }
        }

        return super.delete();
    }
}
