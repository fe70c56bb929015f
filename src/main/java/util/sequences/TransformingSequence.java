/*
 * Lazily maps each element of a source sequence through a transformer. Each iterator opens a new
 * source iterator and applies the transformer only when next is called. Elements are neither
 * cached nor filtered, so the mapped sequence has exactly the source's length.
 */
package util.sequences;

import java.util.Iterator;

import functions.UnaryFunction;
import markers.ReadOnlyMarker;
import runtime.NullChecks;

public final class TransformingSequence<T, R> implements Sequence<R> {
    private final Sequence<T> sequence;
    private final UnaryFunction<T, R> transformer;

    public TransformingSequence(Sequence<? extends T> sequence, UnaryFunction<? super T, ? extends R> transformer) {
        NullChecks.checkNotNullParameter(sequence, "sequence");
        NullChecks.checkNotNullParameter(transformer, "transformer");
        this.sequence = (Sequence<T>) sequence;
        this.transformer = (UnaryFunction<T, R>) transformer;
    }

    /**
     * Static accessors that give the inner iterator the private source and transformer.
     */
    public static final Sequence access$getSequence$p(TransformingSequence transforSeq) {
        return transforSeq.sequence;
    }

    public static final UnaryFunction access$getTransformer$p(TransformingSequence transforSeq) {
        return transforSeq.transformer;
    }

    @Override
    public Iterator<R> iterator() {
        return new TransformingIterator(this);
    }

    private final class TransformingIterator implements Iterator<R>, ReadOnlyMarker {
        private final Iterator<T> iterator;

        public TransformingIterator(TransformingSequence transforSeq) {
            this.iterator = TransformingSequence.access$getSequence$p(transforSeq).iterator();
        }

        /**
         * Checking for more elements never invokes the transformer.
         */
        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        public R next() {
            // The transformer runs again on every next, so a second iteration repeats every call
            // and any side effect it has.
            return (R) TransformingSequence.access$getTransformer$p(TransformingSequence.this).invoke(this.iterator.next());
        }

        public void remove() {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
