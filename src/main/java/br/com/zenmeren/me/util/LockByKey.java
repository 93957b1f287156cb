/*
 * Contract for exclusive access per string key, with each lock released by an unlock of the same
 * key.
 */
package br.com.zenmeren.me.util;

public interface LockByKey {
    void lock(String key);

    void unlock(String key);
}
