/*
 * Builds single-use sequences from an iterator or from a value-producing function, sending each
 * result through constrainOnce so a second iteration fails instead of yielding nothing.
 */
package util.sequences;

import java.util.Iterator;

import functions.NullaryFunction;
import functions.UnaryFunction;
import runtime.FunctionBase;
import runtime.NullChecks;

class SequenceBuilders extends SequenceBuildersBase {
    public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> sequence) {
        NullChecks.checkNotNullParameter(sequence, "<this>");
        // An already-wrapped sequence is returned as is, so wrappers never nest.
        return !(sequence instanceof ConsumeOnceSequence) ? new ConsumeOnceSequence(sequence) : (Sequence<T>) sequence;
    }

    public static <T> Sequence<T> asSequence(Iterator<? extends T> $this$asSequence) {
        NullChecks.checkNotNullParameter($this$asSequence, "<this>");
        return constrainOnce(new Sequence<T>() {
            @Override
            public Iterator<T> iterator() {
                // The same iterator comes back every time; the once-only wrapper is what stops
                // reuse of an exhausted iterator.
                return (Iterator<T>) $this$asSequence;
            }
        });
    }

    public static <T> Sequence<T> generateSequence(final NullaryFunction<? extends T> nextFunction) {
        NullChecks.checkNotNullParameter(nextFunction, "nextFunction");
        // Next-value step that null-checks the previous value, then ignores it and calls
        // nextFunction again, so the first value and every later one come from the same function.
        final class NextValueFunction extends FunctionBase<T> implements UnaryFunction<T, T> {
            NextValueFunction() {
                super(1);
            }

            @Override
            public final T invoke(T it) {
                NullChecks.checkNotNullParameter(it, "it");
                return nextFunction.invoke();
            }
        }
        return constrainOnce(new GeneratorSequence<>(nextFunction, new NextValueFunction()));
    }
}
