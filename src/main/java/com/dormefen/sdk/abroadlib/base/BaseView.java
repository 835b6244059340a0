/*
 * Generic view side, which is handed its presenter of type T.
 */
package com.dormefen.sdk.abroadlib.base;

public interface BaseView<T> {
    void setPresenter(T presenter);
}
