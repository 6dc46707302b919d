/*
 * Queues delayed integer events and releases them as the caller reports elapsed time.
 */
package com.prileren.mapupdater;

import java.util.ArrayList;
import java.util.List;

public class MyEvent {

    private static MyEvent uniqueInstance = null;

    List<MyMsg> m_eventList = new ArrayList<>();

    MyEvent() {
        Init();
    }

    private void Init() {
    }

    public void Send(int event, int delay) {
        m_eventList.add(new MyMsg(event, delay));
    }

    /**
     * Subtracts ms from every pending delay, then removes and returns the earliest-queued event
     * whose delay is below zero, or -1. For example, Send(5, 1000) then Fire(600) gives -1, and a
     * second Fire(600) gives 5.
     */
    public int Fire(int ms) {
        int event=-1;
        int idx = -1;
        for(int i=0; i < m_eventList.size(); i++) {
            m_eventList.get(i).m_remaining_ms -= ms;
            if(idx==-1 && m_eventList.get(i).m_remaining_ms < 0)
                idx = i;
        }

        if(idx != -1) {
            event = m_eventList.get(idx).m_event;
            m_eventList.remove(idx);
        }

        return event;
    }
}
