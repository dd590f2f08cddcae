/*
 * Stores int values in a growable double-ended ring buffer whose array length is always a power of
 * two, so indices wrap with a bitwise AND against mask instead of a modulo. head indexes the first
 * element and tail the slot after the last, and head equal to tail means empty. Because of that,
 * the array always keeps one free slot and grows as soon as an insertion fills it. Removals only
 * move head or tail and leave the old values in the array.
 */
package android.support.v4.collection;

public final class CircularIntQueue {

    private int[] elements;
    private int head;
    private int tail;
    /**
     * Array length minus one; with length 8 it is 7, so (0 - 1) & 7 wraps to 7.
     */
    private int mask;

    public CircularIntQueue() {
        this(8);
    }

    public CircularIntQueue(int numElements) {
        if(numElements <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        // A size that is not a power of two is rounded up: 5 gives highestOneBit 4, shifted to 8.
        if(Integer.bitCount(numElements) != 1) {
            numElements = Integer.highestOneBit(numElements) << 1;
        }
        mask = numElements - 1;
        elements = new int[numElements];
    }

    public void addFirst(int item) {
        head = (head - 1) & mask;
        elements[head] = item;
        // The ring is full now that head has met tail, so it grows at once to keep empty and full
        // distinguishable.
        if(head == tail) {
            doubleCapacity();
        }
    }

    public void addLast(int item) {
        elements[tail] = item;
        tail = (tail + 1) & mask;
        if(tail == head) {
            doubleCapacity();
        }
    }

    /**
     * Unrolls the full ring into an array twice as long with head at 0: with length 8 and head 3,
     * slots 3..7 go to 0..4 and slots 0..2 go to 5..7, then tail becomes 8.
     */
    private void doubleCapacity() {
        int p = head;
        int oLen = elements.length;
        int rLen = oLen - p;
        int nLen = oLen << 1;
        // Doubling past 2^30 overflows to a negative int, which is caught here.
        if(nLen < 0) {
            throw new RuntimeException("Max array capacity exceeded");
        }
        int[] newElements = new int[nLen];
        System.arraycopy(elements, p, newElements, 0, rLen);
        System.arraycopy(elements, 0, newElements, rLen, p);
        elements = newElements;
        head = 0;
        tail = oLen;
        mask = nLen - 1;
    }

    public int pollFirst() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final int result = elements[head];
        head = (head + 1) & mask;
        return result;
    }

    public int pollLast() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int t = (tail - 1) & mask;
        final int result = elements[t];
        tail = t;
        return result;
    }

    public void clear() {
        // Only the indices change; no slots are written.
        tail = head;
    }

    public void removeFromStart(int count) {
        if(count <= 0) {
            return;
        }
        if(count > size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        head = (head + count) & mask;
    }

    public void removeFromEnd(int count) {
        if(count <= 0) {
            return;
        }
        if(count > size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        tail = (tail - count) & mask;
    }

    public int peekFirst() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return elements[head];
    }

    public int peekLast() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int t = (tail - 1) & mask;
        return elements[t];
    }

    public int get(int id) {
        if(id < 0 || id >= size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int p = (head + id) & mask;
        return elements[p];
    }

    public int size() {
        // Masking turns the wrapped difference into a count: head 6, tail 2 and length 8 give -4 &
        // 7 = 4.
        return (tail - head) & mask;
    }

    public boolean isEmpty() {
        return head == tail;
    }
}
