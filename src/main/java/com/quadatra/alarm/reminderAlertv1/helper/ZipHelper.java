/*
 * Writes a zip archive at targetZipFile from a single file or a whole directory tree, copying in
 * 2048-byte chunks. zipSubFolder walks a directory recursively and names each entry by its path
 * relative to the directory's parent, so entries keep the top folder name. A single file becomes
 * one entry named by getLastPathComponent. On any exception the code prints the stack trace,
 * closes the stream, deletes the partial archive and returns false.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    /**
     * @param pathToCompress the absolute path
     * @param targetZipFile  the absolute path
     * @return success of the zip creation
     */
    public static boolean zipFileAtPath(String pathToCompress, String targetZipFile) {
        // Registers the target for deletion when the virtual machine terminates normally, so even
        // a successful archive is not kept beyond that.
        new File(targetZipFile).deleteOnExit();
        final int BUFFER = 2048;

        File sourceFile = new File(pathToCompress);
        ZipOutputStream out = null;
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(targetZipFile);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            if (sourceFile.isDirectory()) {
                // For example, with /a/b/photos the prefix length is that of "/a/b". The file
                // /a/b/photos/x.jpg then becomes entry "/photos/x.jpg", leading slash included.
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(pathToCompress);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(getLastPathComponent(pathToCompress));
                out.putNextEntry(entry);
                int count;

                // read returns -1 at end of file. Only count bytes are written per chunk, because
                // the last read usually fills less than the buffer.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            // Closing writes the zip's trailing directory and flushes the buffered stream, so the
            // archive is complete only after this succeeds.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is released and the partial archive removed.
            try { if (out != null) out.close(); } catch (IOException ignored) { }
            new File(targetZipFile).delete();
            return false;
        }

        return true;
    }

    /**
     * Zip files utility method to zip subfolders
     */
    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {
        final int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        // Directories only recurse and get no entry of their own, so an empty folder leaves
        // nothing in the archive.
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                FileInputStream fi;
                fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                int count;
                byte data[] = new byte[BUFFER];
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    /**
     * Splits on "/" and returns the last piece, so "/sdcard/backup.db" gives "backup.db" and
     * "a/b/" gives "b" because trailing empty pieces are dropped. A path made only of slashes
     * splits to an empty array and yields "".
     */
    public static String getLastPathComponent(String path) {
        String[] components = path.split("/");

        if (components.length == 0) {
            return "";
        }

        return components[components.length - 1];
    }

}
