package com.here.android.restricted.mapping;

/**
 * A TrafficEvent object contains information about one specific event.
 */
public interface TrafficEvent {

    /**
     * Returns a string that contains a concise description of the event.
     *
     * @return string event related to the traffic event
     */
    String getEventText();

 }
