/*
 * Single-method callback through which an implementer receives a boolean confirmation result.
 */
package com.zenvavia.gcubenfc;

public interface Confirmable {
    public abstract void onConfirm(boolean result);
}
