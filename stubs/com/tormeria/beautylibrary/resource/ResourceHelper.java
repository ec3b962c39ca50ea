// Stand-in for the beauty library's resource lookup: colour filter resources are "<id>.json" files
// in a folder of the app's files.
package com.tormeria.beautylibrary.resource;

import android.content.Context;

import com.tormeria.beautylibrary.resource.bean.ResourceData;

import java.io.File;

public class ResourceHelper {

    private static File colorFilterDirectory;

    private ResourceHelper() {
    }

    /** Returns the colour filter folder, creating it if needed, and remembers it for lookups. */
    public static synchronized String getColorFilterResourceDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "color_filter");
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        colorFilterDirectory = directory;
        return directory.getAbsolutePath();
    }

    /** Null when no folder is known yet or the folder has no "<id>.json". */
    public static synchronized ResourceData getResourceData(int id) {
        if (colorFilterDirectory == null) return null;
        String fileName = id + ".json";
        if (!new File(colorFilterDirectory, fileName).isFile()) return null;
        return new ResourceData(fileName);
    }
}
