/*
 * Wraps a LinkedList as a FIFO. enqueue appends at the tail, and dequeue takes from the head,
 * returning null rather than throwing when the queue is empty.
 */
package com.lanleria.core.sync;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A simple FIFO Queue for holding onto objects
 */
public class RequestQueue<T> {

    public Queue<T> items;

    public RequestQueue() {
        items = new LinkedList<>();
    }

    public boolean enqueue(T item) {
        return items.add(item);
    }

    public T dequeue() {
        return items.poll();
    }

    public boolean remove(T item) {
        return items.remove(item);
    }

    public int size() {
        return items.size();
    }
}
