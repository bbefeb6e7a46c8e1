package com.lanleria.trawler.data.pool;

import e.a.i.b_2;

import java.util.Stack;

public class DisposableStack extends Stack<b_2> {
    public void disposeTop() {
        // An empty stack is a no-op. The popped entry is disposed only when j() returns false.
        if (!isEmpty()) {
            b_2 last = pop();
            if (!last.j()) {
                last.dispose();
            }
        }
    }
}
