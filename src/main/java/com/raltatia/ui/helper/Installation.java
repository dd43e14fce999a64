/*
 * Gives each install a stable random id. The first call writes a random UUID to a private file if
 * the file is not there yet. It then reads the file back and keeps the text in a static field for
 * the rest of the process.
 */
package com.raltatia.ui.helper;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A random id made on the first call after install and kept in a private file.
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";
    /**
     * Stays null until a read succeeds, so a failed call leaves nothing cached and the next call
     * tries again.
     */
    private static String sID = null;

    /**
     * Any IOException becomes an unchecked RuntimeException, so callers need no checked I/O
     * handling.
     */
    public static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    out.close();
                }
                // Reads the whole file, whether it was just written or left by an earlier run, so
                // the same text comes back every time.
                RandomAccessFile file = new RandomAccessFile(installation, "r");
                byte[] bytes = new byte[(int) file.length()];
                file.readFully(bytes);
                file.close();
                sID = new String(bytes, "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}
