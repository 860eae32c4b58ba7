/*
 * One link of ObjectStack's chain: a value and its successor.
 */
package app.util;

final class QueueNode {
    Object value;
    QueueNode next;

    QueueNode(ObjectStack stack) {
    }
}
