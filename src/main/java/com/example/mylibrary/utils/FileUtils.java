/*
 * Creates a directory path; mkdirs returns false when nothing was created, including when the
 * folder already exists.
 */
package com.example.mylibrary.utils;

import java.io.File;

public class FileUtils {

    /**
     * Creates the folder and its parents.
     */
    public static boolean mkdirs(String path) {
        return new File(path).mkdirs();
    }
}
