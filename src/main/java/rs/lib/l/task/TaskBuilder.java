/*
 * A single-method factory for Task2 instances, so it can be given as a lambda.
 */
package rs.lib.l.task;

/**
 * Creates a task on the thread it is to run on (see ProxyTask).
 */
public interface TaskBuilder {
    Task2 build();
}
