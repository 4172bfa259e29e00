/*
 * Both methods are abstract; subclasses decide how loading happens and when onLoad runs.
 */
package rs.lib;

import rs.lib.core.RsRunnable;

/**
 * Something that has to be loaded before its users go on, such as the host for its screens.
 * isLoaded tells whether it is; load starts loading when needed and runs onLoad once it is loaded.
 */
public abstract class RequestLoader {
    public abstract boolean isLoaded();

    public abstract void load(RsRunnable onLoad);
}
