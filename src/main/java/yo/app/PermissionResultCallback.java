/*
 * Passed to PermissionHelper and AppCore permission requests, which call it with the results.
 */
package yo.app;

/**
 * Receives the grant results of a runtime permission request, one entry per requested permission.
 */
public interface PermissionResultCallback {
	void onResult(int[] grantResults);
}
