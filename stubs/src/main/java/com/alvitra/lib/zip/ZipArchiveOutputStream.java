// Stand-in for the absent event fabric: writes a zip file entry by entry.
package com.alvitra.lib.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class ZipArchiveOutputStream extends ZipOutputStream {

    public ZipArchiveOutputStream(File file) throws IOException {
        super(new FileOutputStream(file));
    }

    public void putArchiveEntry(ZipArchiveEntry entry) throws IOException {
        putNextEntry(entry);
    }

    public void closeArchiveEntry() throws IOException {
        closeEntry();
    }
}
