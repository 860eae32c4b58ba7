/*
 * A singly linked first-in-first-out list: push appends behind tail, pop takes from head and
 * returns null when empty, and size picks the linking case.
 */
package app.util;

public final class ObjectStack {
    QueueNode head, tail;
    int size;

    public ObjectStack() {
        head = null;
        tail = null;
        size = 0;
    }

    public final void push(Object value) {
        QueueNode node = new QueueNode(this);
        node.value = value;
        node.next = null;
        if (size == 0) {
            head = node;
        } else if (size == 1) {
            tail = node;
            head.next = tail;
        } else {
            tail.next = node;
            tail = node;
        }
        size++;
    }

    public final Object pop() {
        Object value = null;
        if (size == 0) {
            value = null;
        } else {
            value = head.value;
            head = head.next;
            size--;
        }
        return value;
    }

    public final void clear() {
        head = null;
        tail = null;
        size = 0;
    }

    public final boolean isEmpty() {
        return size == 0;
    }
}
