/*
 * Holds one deferred action with its name and a cancelled flag; Deferrer.cancel sets the flag and
 * runBatch skips flagged actions.
 */
package rs.lib.core.deferred;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class QueuedAction {
	private final Function0<Unit> action;
    private final String name;
    private boolean cancelled;

	public QueuedAction(Function0<Unit> lambda, String name) {
		Intrinsics.checkParameterIsNotNull(lambda, "lambda");
		Intrinsics.checkParameterIsNotNull(name, "name");
		this.action = lambda;
		this.name = name;
	}

	public final Function0<Unit> getAction() {
		return this.action;
	}

    public final void setCancelled(boolean value) { this.cancelled = value; }

    public final boolean isCancelled() { return cancelled; }
}
