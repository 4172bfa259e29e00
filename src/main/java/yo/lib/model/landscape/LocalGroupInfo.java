/*
 * Kept as json in a group row's local_json column by GroupEntityTypeConverter. New instances start
 * not new, not notified and at timestamp 0.
 */
package yo.lib.model.landscape;

/**
 * What the app keeps about a showcase group: whether it is new to the user, whether the user was
 * notified, and when it appeared.
 */
public class LocalGroupInfo {
	public long timestamp;
	public boolean isNew;
	public boolean isNotified;
}
