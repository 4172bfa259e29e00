/*
 * Lookup helpers over Storage Access Framework directory trees. findChild and findEntry first try
 * DocumentFile.findFile with the exact name, then scan the listing and compare each child's
 * lowercased name with the name as given, so a name containing uppercase letters can only match
 * through findFile. findChild also creates a directory when nothing matches, and
 * listFilesWithExtension filters a listing by suffix.
 */
package rs.lib.util2;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public class DocumentFiles {
    /**
     * Tries an exact match first, then a lowercase match among child directories, and creates the
     * entry with dir.createDirectory when both fail.
     */
    public static DocumentFile findChild(DocumentFile dir, String name) {
        DocumentFile result = dir.findFile(name);
        if (result != null) return result;

        DocumentFile[] files = dir.listFiles();
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                DocumentFile child = files[i];
                // The exact-name hit from findFile may be any kind of entry, but this fallback
                // only accepts directories.
                if (child.isDirectory() && child.getName().toLowerCase().equals(name)) {
                    result = child;
                    break;
                }
            }

        // Reached only when both searches missed; the result is whatever createDirectory returns.
        if (result == null) result = dir.createDirectory(name);

        return result;
    }

    public static List<DocumentFile> listFilesWithExtension(DocumentFile dir, String extension) {
        List<DocumentFile> result = new ArrayList<>();

        DocumentFile[] files = dir.listFiles();
        if (files == null) return result;

        // Suffix matching is case-sensitive: extension png accepts a.png but not a.PNG.
        String suffix = "." + extension;
        for (int i = 0; i < files.length; i++) {
            DocumentFile file = files[i];
            if (file.isDirectory()) continue;

            String name = file.getName();
            if (!file.isFile() || !name.endsWith(suffix)) continue;

            result.add(file);
        }

        return result;
    }

    public static DocumentFile findDirectory(DocumentFile dir, String name) {
        return findEntry(dir, name, true);
    }

    public static DocumentFile findRegularFile(DocumentFile dir, String name) {
        return findEntry(dir, name, false);
    }

    private static DocumentFile findEntry(DocumentFile dir, String name, boolean directory) {
        DocumentFile result = dir.findFile(name);
        if (result != null) return result;

        DocumentFile[] files = dir.listFiles();
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                DocumentFile child = files[i];
                // The directory flag filters only this scan; a findFile hit above is returned
                // whatever its kind, and with no match the result stays null.
                if (child.isDirectory() != directory)
                    continue;

                if (child.getName().toLowerCase().equals(name)) {
                    result = child;
                    break;
                }
            }

        return result;
    }
}
