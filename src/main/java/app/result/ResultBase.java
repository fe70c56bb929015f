/*
 * Empty generic base type bounded by Result, with no members of its own.
 */
package app.result;

public abstract class ResultBase<R extends Result> {
}
