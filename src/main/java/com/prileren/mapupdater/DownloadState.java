/*
 * Download progress states: the worker thread sets them and DoEvent polls them.
 */
package com.prileren.mapupdater;

enum DownloadState {
    IDLE,
    PROGRESSING,
    FAILED,
    FINISH
}
