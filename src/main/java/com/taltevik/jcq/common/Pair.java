package com.taltevik.jcq.common;

import java.util.Objects;

/**
 * Two values held together. Equality and hash code follow both values, so a pair can be a map key.
 */
public class Pair<T1, T2> {

    private T1 object1;

    private T2 object2;

    public Pair(T1 object1, T2 object2) {
        this.object1 = object1;
        this.object2 = object2;
    }

    public T1 getObject1() {
        return object1;
    }

    public T2 getObject2() {
        return object2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(object1, pair.object1) && Objects.equals(object2, pair.object2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(object1, object2);
    }

    @Override
    public String toString() {
        return "Pair{" + "object1=" + object1 + ", object2=" + object2 + '}';
    }
}
