/*
 * The direction of a finished drag: UP when the offset grew, DOWN when it shrank.
 */
package com.appyet.view.observablescrollview;

public enum ScrollState { STOP, UP, DOWN }
