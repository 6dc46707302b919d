package com.prileren.mapupdater;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Extracts a RAR archive (junrar) into a folder, subfolders included. ExtractingFile() is the file
 * being written now, for DownloadActivity's progress text.
 */
public class ExtractArchive {
    private static volatile File m_extractingFile = null;

    public static File ExtractingFile() { return m_extractingFile; }

    public static void extractArchive(String archive, String destFolder) {
        try {
            Archive arch = new Archive(new File(archive));
            FileHeader fh;
            while ((fh = arch.nextFileHeader()) != null) {
                // RAR stores names with '\' separators
                File out = new File(destFolder, fh.getFileName().replace('\\', '/'));
                if (fh.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                m_extractingFile = out;
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                arch.extractFile(fh, os);
                os.close();
            }
            arch.close();
        } catch (Exception e) {
            MyUtility.getInstance().WriteLog("extractArchive(" + archive + ") => " + e);
        }
    }
}
