/*
 * Keeps a concurrent map from weak Throwable references to Throwable lists, tuned for about ten
 * concurrent writers, next to a reference queue.
 */
package com.google.android.gms.internal.gcm;

import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

final class ThrowableReferenceCache {

    private final ConcurrentHashMap<ThrowableReference, List<Throwable>> references =
            new ConcurrentHashMap<>(16, 0.75f, 10);
    private final ReferenceQueue<Throwable> referenceQueue = new ReferenceQueue<>();


}
