/*
 * Holds one mutable value behind a reference that can itself be final.
 */
package com.dorvatia.utils;

public class MutableFinalObject<T> {
    public T value;
}
