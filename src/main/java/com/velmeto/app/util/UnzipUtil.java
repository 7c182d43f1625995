/*
 * Keeps the archive path and target directory from the constructor. unzip then streams each entry
 * into a file under destDir, creating the directories it needs.
 */
package com.velmeto.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive into a directory, keeping the entries' paths.
 */
public class UnzipUtil {
    private String archive;
    private String destDir;

    public UnzipUtil(String archive, String destDir) {
        this.archive = archive;
        this.destDir = destDir;
    }

    /**
     * Returns false when the archive cannot be read or a file cannot be written.
     */
    public boolean unzip() {
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(archive));
            ZipEntry ze;
            // Entries are copied in chunks of up to 1024 bytes; a 2500-byte entry takes reads of
            // 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            while ((ze = zin.getNextEntry()) != null) {
                File file = new File(destDir, ze.getName());
                if (ze.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created here because a file entry may come before, or
                    // without, its directory entry.
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    int count;
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop stops per entry.
                    while ((count = zin.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                }
                zin.closeEntry();
            }
            zin.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
