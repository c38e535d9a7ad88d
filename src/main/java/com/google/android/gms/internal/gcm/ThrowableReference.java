/*
 * Weakly holds a Throwable. Two references are equal only when they are the same class, share the
 * stored hash and point to the identical Throwable. The no-argument constructor refers to nothing.
 */
package com.google.android.gms.internal.gcm;

import java.lang.ref.WeakReference;

final class ThrowableReference extends WeakReference<Throwable> {

    private int hash;

    @Override
    public final boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        } else if (this == o) {
            return true;
        } else {
            ThrowableReference that = (ThrowableReference) o;
            return this.hash == that.hash && this.get() == that.get();
        }
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    protected ThrowableReference() {
        super(null);
    }
}
