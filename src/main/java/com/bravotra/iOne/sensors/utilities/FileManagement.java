package com.bravotra.iOne.sensors.utilities;

import java.io.File;

public class FileManagement {

    /**
     * Deletes the file, or the directory with everything below it.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }
}
