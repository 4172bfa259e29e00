/*
 * Checked exception carrying an error id, a user-facing message and an optional internal detail.
 * The wrapped cause is set only through the cause-taking constructor, which also records a
 * construction-time stack. The constructors chain down to (id, internal, errorMessage), except the
 * copy constructor, which copies only the id, message and detail from another instance. toString
 * joins the id, the message and any internal detail.
 */
package rs.lib;

public final class LibException extends Exception {
    private String errorId;
    private String errorMessage;
    public Exception constructionStack;
    private String internalDetail;

    public LibException(String id, String internalDetail) {
        // Gives an exception with an id and internal detail but a null message and no cause.
        this(id, (String)null, internalDetail);
    }

    public LibException(String id, String errorMessage, String internalDetail) {
        this(id, (Exception) null, errorMessage);
        this.internalDetail = internalDetail;
    }

    public LibException(Exception internal, String errorMessage) {
        this("error", internal, errorMessage);
    }

    /** Default-arguments constructor: with bit 2 of the mask set, the message is taken from the internal exception. */
    public LibException(Exception internal, String errorMessage, int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // With mask value 2 set, for example, an internal exception whose message is "timeout"
        // yields the message "timeout", and the id is "error".
        this(internal, (defaultsMask & 2) != 0 ? internal != null ? internal.getMessage() : null : errorMessage);
    }

    public LibException(String id, Exception internal, String errorMessage) {
        super(internal);
        errorId = id;
        this.errorMessage = errorMessage;
        // Captures the stack where this error was created, separately from the stack of the cause.
        constructionStack = new Exception();
    }

    /**
     * Sets no cause and no constructionStack, so getConstructionStack on the copy throws.
     */
    public LibException(LibException error) {
        this.copyFrom(error);
    }

    public final void copyFrom(LibException error) {
        errorId = error.errorId;
        errorMessage = error.errorMessage;
        internalDetail = error.internalDetail;
    }

    public String toString() {
        String text = "id=" + this.errorId + ", message=" + this.errorMessage + "\"";
        if (internalDetail != null) text += "\ninternal...\n" + internalDetail;
        return text;
    }

    public final Exception getConstructionStack() {
        Exception exception = this.constructionStack;
        // Raises Kotlin's uninitialized-property exception when no stack was recorded, which
        // happens for instances made by the copy constructor.
        if (exception == null) kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("constructionStack");
        return exception;
    }

    public final void setInternalDetail(String internalDetail) {
        this.internalDetail = internalDetail;
    }

    public final String getInternalDetail() {
        return internalDetail;
    }

    public final String getErrorId() {
        return errorId;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }
}
