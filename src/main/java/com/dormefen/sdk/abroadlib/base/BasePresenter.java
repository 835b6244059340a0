/*
 * Common base that both contract presenters extend, adding a start method.
 */
package com.dormefen.sdk.abroadlib.base;

public interface BasePresenter {
    void start();
}
