/*
 * Read-only settings an invoker is built from; SessionInvoker reads the seed and the params
 * string.
 */
package com.bralavo.internal.pack.gallery;

public interface ConfigSource {
    String getAlgorithm();

    String getName();

    String getParams();

    String getPayload();

    String getSeed();

    int getVersion();
}
