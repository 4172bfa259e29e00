/*
 * Immutable three-value state made only by idle(), loading() and error(). Each call builds a new
 * object, so compare through isLoading and isFailed rather than ==; idle reads as neither.
 */
package yo.host.ui.landscape.livedata.actionmode;

/** Loading state of the showcase. */
public class LoadingState {
    private static final int IDLE = 0;
    private static final int LOADING = 1;
    private static final int FAILED = 2;

    private final int state;

    private LoadingState(int state) {
        this.state = state;
    }

    public static LoadingState idle() {
        return new LoadingState(IDLE);
    }

    public static LoadingState loading() {
        return new LoadingState(LOADING);
    }

    public static LoadingState error() {
        return new LoadingState(FAILED);
    }

    public boolean isLoading() {
        return state == LOADING;
    }

    public boolean isFailed() {
        return state == FAILED;
    }
}
