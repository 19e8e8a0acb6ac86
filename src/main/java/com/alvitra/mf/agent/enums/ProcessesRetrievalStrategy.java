/*
 * Three ways processes can be retrieved: top, window or paging.
 */
package com.alvitra.mf.agent.enums;

public enum ProcessesRetrievalStrategy {

    TOP,
    WINDOW,
    PAGING
}
