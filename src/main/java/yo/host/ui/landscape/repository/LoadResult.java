/*
 * Immutable result made only through loading() and of(data). A loading result is neither ready nor
 * failed; a finished result is ready or failed depending on whether its data is null.
 */
package yo.host.ui.landscape.repository;

/**
 * A load in progress, or its outcome: the data, or a failure when there is none.
 */
public class LoadResult<T> {
    private final boolean loading;
    private final T data;

    private LoadResult(boolean loading, T data) {
        this.loading = loading;
        this.data = data;
    }

    public static <T> LoadResult<T> loading() {
        return new LoadResult<>(true, null);
    }

    public static <T> LoadResult<T> of(T data) {
        return new LoadResult<>(false, data);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isFinished() {
        return !loading;
    }

    public boolean isReady() {
        return !loading && data != null;
    }

    /**
     * of(null) lands here: of(list) is ready, of(null) is failed, and loading() is neither.
     */
    public boolean isFailed() {
        return !loading && data == null;
    }

    public T getData() {
        return data;
    }
}
