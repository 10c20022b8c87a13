/*
 * Single callback that each invoker's invoke returns for the caller to run later.
 */
package com.bralavo.internal.pack.gallery;

public interface Action {
    void execute();
}
