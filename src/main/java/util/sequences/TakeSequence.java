/*
 * Lazily skips the first count elements of another sequence. Each iterator opens a fresh source
 * iterator and discards up to count elements on its first hasNext or next. drop merges further
 * skips into one count, and nests instances only when the sum overflows.
 */
package util.sequences;

import java.util.Iterator;

import markers.ReadOnlyMarker;
import runtime.NullChecks;

public final class TakeSequence<T> implements Sequence<T>, DropTakeSequence<T> {
    private final Sequence<T> sequence;
    private final int count;

    public TakeSequence(Sequence<? extends T> sequence, int count) {
        NullChecks.checkNotNullParameter(sequence, "sequence");
        this.sequence = (Sequence<T>) sequence;
        this.count = count;
        // Zero is allowed and yields every source element; a negative count throws here rather
        // than during iteration.
        boolean valid = this.count >= 0;
        if (!valid) {
            String message = "count must be non-negative, but was " + this.count + '.';
            throw new IllegalArgumentException(message.toString());
        }
    }

    public static final int access$getCount$p(TakeSequence takeSeq) {
        return takeSeq.count;
    }

    public static final Sequence access$getSequence$p(TakeSequence takeSeq) {
        return takeSeq.sequence;
    }

    @Override
    public Sequence<T> drop(int n) {
        // a negative sum means the count overflowed, so wrap instead of adding
        int total = count + n;
        // Example: with count 3, drop(2) gives one instance skipping 5; with count
        // Integer.MAX_VALUE and n 1, the sum is negative, so this instance is wrapped to skip 1
        // more.
        return total < 0 ? new TakeSequence<>(this, n) : new TakeSequence<>(sequence, total);
    }

    @Override
    public Iterator<T> iterator() {
        return new DropIterator(this);
    }

    private final class DropIterator implements Iterator<T>, ReadOnlyMarker {
        private final Iterator<T> iterator;
        /**
         * Elements still to skip; it reaches 0 after the first skip pass, or stays positive if the
         * source ran out first.
         */
        private int left;

        public DropIterator(TakeSequence<T> takeSeq) {
            this.iterator = TakeSequence.access$getSequence$p(takeSeq).iterator();
            this.left = TakeSequence.access$getCount$p(takeSeq);
        }

        private final void drop() {
            // Example: source a, b, c, d with count 2 discards a and b, so the iterator yields c
            // then d; a one-element source yields nothing.
            while(this.left > 0 && this.iterator.hasNext()) {
                this.iterator.next();
                --this.left;
            }

        }

        public boolean hasNext() {
            this.drop();
            return this.iterator.hasNext();
        }

        public T next() {
            this.drop();
            return this.iterator.next();
        }

        public void remove() {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
