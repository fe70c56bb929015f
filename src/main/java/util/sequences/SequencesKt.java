/*
 * Raw-typed static entry points that forward each call unchanged to SequenceBuilders or
 * SequenceOperations, so callers reach both builders and operations through one class without
 * generic types.
 */
package util.sequences;

import java.util.Iterator;
import java.util.List;

import functions.NullaryFunction;
import functions.UnaryFunction;

public final class SequencesKt extends SequenceOperations {

    /**
     * The result reads the given iterator directly and is wrapped to be consumed once.
     */
    public static Sequence asSequence(Iterator $this$asSequence) {
        return SequenceBuilders.asSequence($this$asSequence);
    }

    /**
     * Also consume-once; every value, the first one included, comes from nextFunction.
     */
    public static Sequence generateSequence(NullaryFunction nextFunction) {
        return SequenceBuilders.generateSequence(nextFunction);
    }

    public static Iterable asIterable(Sequence $this$asIterable) {
        return SequenceOperations.asIterable($this$asIterable);
    }

    public static Sequence drop(Sequence $this$drop, int n) {
        return SequenceOperations.drop($this$drop, n);
    }

    /**
     * Every argument, mask and marker included, is forwarded untouched.
     */
    public static String joinToString$default(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, UnaryFunction transform, int mask, Object marker) {
        return SequenceOperations.joinToString$default(sequence, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static Sequence map(Sequence $this$map, UnaryFunction transform) {
        return SequenceOperations.map($this$map, transform);
    }

    public static List toList(Sequence $this$toList) {
        return SequenceOperations.toList($this$toList);
    }
}
