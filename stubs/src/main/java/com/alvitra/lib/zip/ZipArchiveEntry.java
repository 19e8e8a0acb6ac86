// Stand-in for the absent event fabric: a zip entry for a file, under a given name.
package com.alvitra.lib.zip;

import java.io.File;
import java.util.zip.ZipEntry;

public class ZipArchiveEntry extends ZipEntry {

    public ZipArchiveEntry(File file, String entryName) {
        super(entryName);
        setTime(file.lastModified());
    }
}
