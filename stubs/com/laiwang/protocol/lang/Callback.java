// Stand-in for the long-connection library's callback type (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.lang;

public interface Callback<T> {

    void apply(T value);
}
