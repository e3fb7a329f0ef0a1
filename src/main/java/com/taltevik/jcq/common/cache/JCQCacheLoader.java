/*
 * Adapts one abstract action(key) to Guava's CacheLoader. A first load calls it directly, while a
 * refresh runs it on the supplied executor and keeps the old value unless the new one is non-null
 * and passes the validator.
 */
package com.taltevik.jcq.common.cache;

import com.google.common.cache.CacheLoader;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JCQCacheLoader<K, V> extends CacheLoader<K, V> {
    private static final Logger logger = LoggerFactory.getLogger(JCQCacheLoader.class);
    private final ExecutorService executorService;
    private final CacheValueValidator<V> validator;


    public JCQCacheLoader(ExecutorService executorService, CacheValueValidator<V> validator) {
        this.executorService = executorService;
        this.validator = validator;
    }

    @Override
    public V load(K key) throws Exception{
        // Runs on the caller's thread with no fallback, so an exception from action reaches the
        // cache caller.
        return action(key);
    }

    @Override
    public ListenableFuture<V> reload(final K key,
                                                   final V oldValue) throws Exception {
        logger.info("get value for key: {}, oldValue:{}", key, oldValue);
        // Every failure, including one thrown by the validator, resolves to oldValue, so a failed
        // refresh leaves the entry as it was.
        ListenableFutureTask<V> task = ListenableFutureTask.create(new Callable<V>() {
            @Override
            public V call() throws Exception {
                try {
                    V newV = action(key);
                    if (newV != null && validator.validate(newV)) {
                        return newV;
                    }
                    return oldValue;
                } catch (Exception e) {
                    logger.warn("get value by key {} failed, will use oldValue {}", key, oldValue);
                    return oldValue;
                }
            }
        });
        // Guava keeps serving oldValue until this task completes; returning the task lets it swap
        // in the result asynchronously.
        executorService.execute(task);
        return task;
    }

    protected abstract V action(K key) throws Exception;
}
