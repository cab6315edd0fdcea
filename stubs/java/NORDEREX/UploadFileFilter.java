/*
 * Stand-in for the maker's NORDEREX web transfer tool, which no registry serves: a file chooser
 * filter that accepts folders and files with the given endings.
 */
package NORDEREX;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class UploadFileFilter extends FileFilter {
    private final String[] exts;
    private final String description;

    public UploadFileFilter(String ext, String description) {
        this(new String[] { ext }, description);
    }

    public UploadFileFilter(String[] exts, String description) {
        this.exts = exts;
        this.description = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        for (String ext : exts)
            if (f.getName().toLowerCase().endsWith("." + ext.toLowerCase()))
                return true;
        return false;
    }

    public String getDescription() {
        return description;
    }
}
