package com.prileren.mapupdater;

/**
 * Unrar progress: IDLE before start, PROGRESSING while running, then FAILED or FINISH.
 */
enum UnrarState {
    IDLE,        // not start
    PROGRESSING, // progressing
    FAILED,      // process failed
    FINISH       // process finish
}
