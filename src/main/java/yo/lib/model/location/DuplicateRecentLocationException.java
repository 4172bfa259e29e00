/*
 * An unchecked exception, since it extends IllegalStateException, that carries only a message.
 */
package yo.lib.model.location;

/**
 * An id found in the recent locations more than once.
 */
public class DuplicateRecentLocationException extends IllegalStateException {
	public DuplicateRecentLocationException(String message) {
		super(message);
	}
}
