package com.app.files;

import java.io.File;

/**
 * The folder the file browser screen shows; null means the list of file-system roots.
 */
public final class FileBrowser
{
    private static File folder = null;

    private FileBrowser()
    {
    }

    /**
     * Starts the next browse again at the roots.
     */
    public static void reset()
    {
        folder = null;
    }
}
