/*
 * Pending event code plus milliseconds left before MyEvent.Fire releases it.
 */
package com.prileren.mapupdater;

class MyMsg {
    public int m_event;
    public int m_remaining_ms;

    MyMsg(int event, int delay) {
        m_event = event;
        m_remaining_ms = delay;
    }
}
