package rs.lib.util2;

import androidx.f.a.a_2;

import java.util.ArrayList;
import java.util.List;

public class DocumentFiles {
    /**
     * Tries an exact match first, then a lowercase match among child directories, and creates the
     * entry with dir.a when both fail.
     */
    public static a_2 findChild(a_2 dir, String name) {
        a_2 result = dir.b(name);
        if (result != null) return result;

        a_2[] files = dir.h();
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                a_2 child = files[i];
                // Only the child's name is lowercased, so name must already be lowercase to match
                // here.
                if (child.c() && child.b().toLowerCase().equals(name)) {
                    result = child;
                    break;
                }
            }

        if (result == null) result = dir.a(name);

        return result;
    }

    /**
     * Directories are skipped; the extension test is case-sensitive and the extension is given
     * without its dot.
     */
    public static List<a_2> listFilesWithExtension(a_2 dir, String extension) {
        List<a_2> result = new ArrayList<>();

        a_2[] files = dir.h();
        if (files == null) return result;

        String suffix = "." + extension;
        for (int i = 0; i < files.length; i++) {
            a_2 file = files[i];
            if (file.c()) continue;

            String name = file.b();
            if (!file.d() || !name.endsWith(suffix)) continue;

            result.add(file);
        }

        return result;
    }

    public static a_2 findDirectory(a_2 dir, String name) {
        return findEntry(dir, name, true);
    }

    public static a_2 findRegularFile(a_2 dir, String name) {
        return findEntry(dir, name, false);
    }

    /**
     * Like findChild but never creates anything; returns null when nothing matches the wanted
     * kind.
     */
    private static a_2 findEntry(a_2 dir, String name, boolean dir2) {
        a_2 result = dir.b(name);
        if (result != null) return result;

        a_2[] files = dir.h();
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                a_2 child = files[i];
                if (child.d() != dir2)
                    continue;

                if (child.b().toLowerCase().equals(name)) {
                    result = child;
                    break;
                }
            }

        return result;
    }
}
