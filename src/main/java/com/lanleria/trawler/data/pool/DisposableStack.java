package com.lanleria.trawler.data.pool;

import io.reactivex.disposables.Disposable;

import java.util.Stack;

public class DisposableStack extends Stack<Disposable> {
    public void disposeTop() {
        // An empty stack is a no-op. The popped entry is disposed only when isDisposed() returns false.
        if (!isEmpty()) {
            Disposable last = pop();
            if (!last.isDisposed()) {
                last.dispose();
            }
        }
    }

    /**
     * Pops and disposes every entry, so the stack ends empty.
     */
    public void disposeAll() {
        while (!isEmpty()) {
            disposeTop();
        }
    }
}
