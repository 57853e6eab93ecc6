package com.galvivo.v1.base;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Resources looked up by name in the app's package, and small text files. */
public class Resource {

    private static int id(Context context, String name, String type) {
        // getIdentifier gives 0 when no resource has this name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return id(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return id(context, name, "drawable");
    }

    public static int getColor(Context context, String name) {
        // An unknown name gives id 0, which getColor rejects with Resources.NotFoundException.
        return context.getResources().getColor(id(context, name, "color"), context.getTheme());
    }

    /** Whether the file at [path] below the app's files directory exists. */
    public static boolean isExistFile(Context context, String path) {
        return new File(context.getFilesDir(), path).exists();
    }

    /** The file's text, or null when it can't be read. */
    public static String readFile(File file) {
        try {
            // The whole file is read into memory and decoded as UTF-8.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeFile(File file, String content) throws IOException {
        File parent = file.getParentFile();
        // If the directory can't be made, opening the file throws.
        if (parent != null) parent.mkdirs();
        // An existing file is truncated and replaced.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
