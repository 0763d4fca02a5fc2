package com.hp.ov.activator.mwfm.engine.module.extend;

import java.io.File;
import java.util.Comparator;

/**
 * The class FileComparator implements interface Comparator and compares the
 * files by their last modification time.
 */
public class FileComparator implements Comparator<File> {

    /**
     * A null file sorts before every non-null file; equal modification times compare as 0.
     */
    public int compare(File file1, File file2) {
        if (file1 == null && file2 == null) {
            return 0;
        }
        if (file1 == null) {
            return -1;
        }
        if (file2 == null) {
            return 1;
        }

        long time1 = file1.lastModified();
        long time2 = file2.lastModified();
        if (time1 < time2) {
            return -1;
        }
        if (time1 > time2) {
            return 1;
        }

        return 0;
    }

}
