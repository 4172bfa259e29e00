/*
 * Builds the folder-picker intent; the caller starts it and gets the chosen tree's uri back.
 */
package rs.lib.android.content;

import android.content.Intent;

public class IntentFactory {
    /**
     * Lets the user pick a folder (a document tree) and grants lasting read and write access to it.
     */
    public static Intent createPermissionIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets the receiver keep the grant across restarts, and the prefix
        // flag extends it to every document under the tree.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        return intent;
    }
}
