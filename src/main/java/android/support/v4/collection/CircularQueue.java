/*
 * Holds object references in a power-of-two ring buffer, with head at the first element, tail one
 * past the last, and head equal to tail meaning empty. Indices wrap by ANDing with mask, and an
 * insertion that fills the array doubles it at once, unrolled so that head lands at 0. Every
 * removal path writes null into the freed slots so the backing array stops referring to removed
 * objects.
 */
package android.support.v4.collection;

public final class CircularQueue<E> {

    private E[] elements;
    private int head;
    private int tail;
    private int mask;

    public CircularQueue() {
        this(8);
    }

    public CircularQueue(int numElements) {
        if(numElements <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        if(Integer.bitCount(numElements) != 1) {
            numElements = Integer.highestOneBit(numElements) << 1;
        }
        mask = numElements - 1;
        // The array is an Object array cast to E[]; the cast is unchecked, so at runtime the
        // elements are held as Object.
        elements = (E[]) new Object[numElements];
    }

    public void addFirst(E item) {
        head = (head - 1) & mask;
        elements[head] = item;
        if(head == tail) {
            doubleCapacity();
        }
    }

    public void addLast(E item) {
        elements[tail] = item;
        tail = (tail + 1) & mask;
        if(tail == head) {
            doubleCapacity();
        }
    }

    private void doubleCapacity() {
        int p = head;
        int oLen = elements.length;
        int rLen = oLen - p;
        int nLen = oLen << 1;
        if(nLen < 0) {
            throw new RuntimeException("Max array capacity exceeded");
        }
        Object[] newElements = new Object[nLen];
        System.arraycopy(elements, p, newElements, 0, rLen);
        System.arraycopy(elements, 0, newElements, rLen, p);
        elements = (E[]) newElements;
        head = 0;
        tail = oLen;
        mask = nLen - 1;
    }

    public E pollFirst() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final E result = elements[head];
        // Nulling the vacated slot drops the queue's reference to the returned object.
        elements[head] = null;
        head = (head + 1) & mask;
        return result;
    }

    public E pollLast() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int t = (tail - 1) & mask;
        final E result = elements[t];
        elements[t] = null;
        tail = t;
        return result;
    }

    public void clear() {
        // Goes through removeFromStart so the whole stored range is nulled, not just the indices
        // reset.
        removeFromStart(size());
    }

    /**
     * Clears the removed slots in up to two runs, because the range may wrap past the end of the
     * array.
     */
    public void removeFromStart(int count) {
        if(count <= 0) {
            return;
        }
        if(count > size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        final int capacity = elements.length;
        int countHead = capacity;
        // Example with capacity 8, head 6 and count 3: 3 is not below 2, so the first run nulls
        // slots 6 and 7, remainingHead is 1, slot 0 is nulled and head ends at 1.
        if(count < capacity - head) {
            countHead = head + count;
        }
        for(int i = head; i < countHead; i++) {
            elements[i] = null;
        }
        int remainingHead = count - (countHead - head);
        // This equals countHead & mask, which turns a countHead equal to capacity into 0.
        head = (countHead - head + head) & mask;
        if(remainingHead > 0) {
            for(int i = 0; i < remainingHead; i++) {
                elements[i] = null;
            }
            head = remainingHead;
        }
    }

    /**
     * Walks back from tail, first over the slots below tail, then over the top of the array if the
     * range wraps.
     */
    public void removeFromEnd(int count) {
        if(count <= 0) {
            return;
        }
        if(count > size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int emptyElement = 0;
        // Example with length 8, tail 1 and count 3: emptyElement stays 0, slot 0 is nulled,
        // remainingTail is 2, so slots 6 and 7 are nulled and tail becomes 6.
        if(count < tail) {
            emptyElement = tail - count;
        }
        for(int i = emptyElement; i < tail; i++) {
            elements[i] = null;
        }
        int remainingTail = count - (tail - emptyElement);
        tail = tail - (tail - emptyElement);
        if(remainingTail > 0) {
            tail = elements.length;
            int emptyRemaningElement = tail - remainingTail;
            for(int i = emptyRemaningElement; i < tail; i++) {
                elements[i] = null;
            }
            tail = emptyRemaningElement;
        }
    }

    public E peekFirst() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return elements[head];
    }

    public E peekLast() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int t = (tail - 1) & mask;
        return elements[t];
    }

    public E get(int id) {
        if(id < 0 || id >= size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int p = (head + id) & mask;
        return elements[p];
    }

    public int size() {
        return (tail - head) & mask;
    }

    public boolean isEmpty() {
        return head == tail;
    }
}
