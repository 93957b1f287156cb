/*
 * Gives one ReentrantLock per key, created on first use and discarded when no thread holds or
 * waits for it. A counter on each wrapper tracks holders and waiters: lock raises it inside
 * ConcurrentHashMap.compute, and unlock lowers it and drops the entry at zero.
 */
package br.com.zenmeren.me.util;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockByKeyImpl implements LockByKey {

    private static final Logger LOG = LoggerFactory.getLogger(LockByKeyImpl.class);
    /**
     * Static, so every caller shares the same key space.
     */
    private static final ConcurrentHashMap<String, LockWrapper> LOCKS_MAP = new ConcurrentHashMap<>();
    private static LockByKeyImpl instance;

    private LockByKeyImpl() {
        super();
    }

    public static synchronized LockByKeyImpl getInstance() {
        if (instance == null) {
            instance = new LockByKeyImpl();
        }

        return instance;
    }

    @Override
    public void lock(String key) {
        LOG.debug("Realizando LOCK: {}", key);
        // Incrementing inside compute ties the new waiter to the wrapper atomically, so a
        // concurrent unlock cannot remove that wrapper while this thread is about to block on it.
        // Blocking happens outside compute, keeping the map free for other keys. Example: A locks
        // "x" (count 1), then B locks "x" (count 2) and waits. A unlocks (count 1, entry kept); B
        // acquires, then unlocks (count 0, entry removed).
        LockWrapper lockWrapper = LOCKS_MAP.compute(key, (ignored, lock) -> Optional.ofNullable(lock).orElseGet(LockWrapper::new).addThreadFila());
        lockWrapper.lock();
        LOG.info("LOCK realizado: {}", key);
    }

    @Override
    public void unlock(String key) {
        LOG.debug("Realizando UNLOCK: {}", key);
        LockWrapper lockWrapper = LOCKS_MAP.get(key);
        // Unlocking a key never locked, or already removed, only logs a warning.
        if (lockWrapper == null) {
            LOG.warn("Não existe LOCK para essa key: {}", key);
            return;
        }
        lockWrapper.unlock();
        // The entry is dropped only when no thread holds or waits for it; the decrement and removal
        // run atomically per key, and a newer wrapper for the same key is left alone.
        LOCKS_MAP.computeIfPresent(key, (ignored, lock) -> lockWrapper.removerThreadFila() == 0 && lock == lockWrapper ? null : lock);

        LOG.info("UNLOCK realizado: {}", key);
    }

    static class LockWrapper {

        private final ReentrantLock lock = new ReentrantLock();
        /**
         * A thread that locks the same key twice counts twice and must unlock twice.
         */
        private final AtomicInteger numeroThreadsFila = new AtomicInteger(0);

        public void lock() {
            this.lock.lock();
        }

        public void unlock() {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            } else {
                LOG.warn("Falha ao realizar UNLOCK. Somente a propria Thread pode dar unlock");
            }
        }

        private LockWrapper addThreadFila() {
            this.numeroThreadsFila.incrementAndGet();
            return this;
        }

        private int removerThreadFila() {
            return this.numeroThreadsFila.decrementAndGet();
        }
    }
}
