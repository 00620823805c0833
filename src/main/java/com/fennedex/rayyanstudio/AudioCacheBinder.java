/*
 * Wraps the service instance in a Binder, so a client bound in the same process can take it and
 * call the service directly.
 */
package com.fennedex.rayyanstudio;

import android.os.Binder;

/**
 * The binder that AudioCacheService hands to bound clients. It gives them the service itself.
 */
public class AudioCacheBinder<T extends AudioCacheApi> extends Binder {
    private final T service;

    AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
