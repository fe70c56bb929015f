/*
 * Wraps a sequence so it can be iterated once: the first iterator call takes the wrapped sequence
 * and clears the reference, and every later call throws IllegalStateException.
 */
package util.sequences;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import runtime.NullChecks;

public final class ConsumeOnceSequence<T> implements Sequence<T> {
    private final AtomicReference<Sequence<T>> sequenceRef;

    public ConsumeOnceSequence(Sequence<? extends T> sequence) {
        NullChecks.checkNotNullParameter(sequence, "sequence");
        this.sequenceRef = new AtomicReference(sequence);
    }

    public Iterator<T> iterator() {
        // getAndSet takes and clears in one atomic step, so under concurrent calls exactly one
        // caller gets the iterator.
        Sequence<T> sequence = (Sequence) this.sequenceRef.getAndSet(null);
        if (sequence == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        } else {
            return sequence.iterator();
        }
    }
}
