// Stand-in for com.zigythebird.playeranimcore.event.EventResult, which can't be had here.
package com.zigythebird.playeranimcore.event;

public class EventResult {
}
