/*
 * Merges a map of incoming progression records, keyed by event name, into the map of active
 * records, and returns the active map itself, changed in place. mergeAll first drops every Opened
 * active record if any incoming record is Opened. It then, for each event name, either merges the
 * two lists with mergeEvents or adopts the incoming list. Both input maps and their lists are
 * modified: consumed incoming records are removed from their lists, and active lists are replaced
 * by the merged ones.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressionMerger {
    /**
     * Maps each event name to the list of records already held; this is the map mergeAll returns.
     */
    private ConcurrentHashMap active;
    /**
     * Maps each event name to the list of newly reported records.
     */
    private ConcurrentHashMap incoming;

    /**
     * An Opened active record takes the incoming Opened and Closing records: Opened ones overwrite
     * it, Closing ones close it. It is added once; incoming Closed records are kept as they are.
     */
    private CopyOnWriteArrayList mergeEvents(String eventName, CopyOnWriteArrayList<ProgressionEventRecord> activeEvents, CopyOnWriteArrayList<ProgressionEventRecord> incomingEvents) {
        // Active Closed records pass through unchanged, and active records in any state other than
        // Closed or Opened are left out of the result. For an active Opened record, each incoming
        // Opened or Closing record is applied in list order: with incoming [Opened, Closing] the
        // active record first takes the Opened record's params and start time and is then closed.
        CopyOnWriteArrayList<ProgressionEventRecord> mergedEvents = new CopyOnWriteArrayList<ProgressionEventRecord>();
        for (ProgressionEventRecord activeEvent : activeEvents) {
            if (activeEvent.getState() == ProgressionEventState.Closed) {
                mergedEvents.add(activeEvent);
            } else if (activeEvent.getState() == ProgressionEventState.Opened) {
                ArrayList<ProgressionEventRecord> processed = new ArrayList<>();
                for (ProgressionEventRecord incomingEvent : incomingEvents) {
                    if (incomingEvent.getState() == ProgressionEventState.Opened) {
                        activeEvent.copyFrom(incomingEvent);
                    } else if (incomingEvent.getState() == ProgressionEventState.Closing) {
                        activeEvent.close(incomingEvent);
                        CoreLog.i("ElteNix", "Progression event '" + eventName + "' is Finished");
                    } else {
                        continue;
                    }
                    processed.add(incomingEvent);
                }
                mergedEvents.add(activeEvent);
                // Removing consumed records here changes the caller's incoming list and keeps them
                // out of any later active Opened record and out of the loop below.
                incomingEvents.removeAll(processed);
            }
        }

        // What is left of the incoming list is appended after the active records: records in any
        // state but Closing are kept, while a Closing record with nothing to close is logged and
        // dropped.
        for (ProgressionEventRecord incomingEvent : incomingEvents) {
            if (incomingEvent.getState() != ProgressionEventState.Closing) {
                mergedEvents.add(incomingEvent);
            } else {
                CoreLog.i("ElteNix", "Progression event '" + eventName
                        + "' could not be finished. There is no active progression event '" + eventName + "'");
            }
        }

        return mergedEvents;
    }

    /**
     * Returns the same map that was passed in as active, not a copy.
     */
    public ConcurrentHashMap mergeAll() {
        // This must run before the per-name merge, so that an incoming Opened record replaces,
        // rather than merges with, the Opened records held for any event name.
        this.removeOpenedActive();

        for (Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> patchEntry : (Set<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>>) incoming.entrySet()) {
            String eventName = patchEntry.getKey();
            CopyOnWriteArrayList<ProgressionEventRecord> events = patchEntry.getValue();
            CopyOnWriteArrayList<ProgressionEventRecord> activeEvents = (CopyOnWriteArrayList<ProgressionEventRecord>) active.get(eventName);
            // With an active list, the merged list replaces it. Without one, only the first
            // incoming record's state is checked: if it is Closing the whole incoming list is
            // skipped, even when later records are Opened or Closed. An empty incoming list is
            // skipped too.
            if (activeEvents != null) {
                events = this.mergeEvents(eventName, activeEvents, events);
            } else if (events.size() > 0) {
                if (events.get(0).getState() == ProgressionEventState.Closing) {
                    CoreLog.d("ElteNix", "Progression event '" + eventName
                            + "' could not be finished. There is no active progression event '" + eventName + "'");
                    continue;
                }
            } else {
                continue;
            }

            // When there was no active list for this name, the incoming list object itself becomes
            // the active list.
            active.put(eventName, events);
        }

        return this.active;
    }

    // Any incoming opened event discards every opened event currently held as active.
    private void removeOpenedActive() {
        Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> incomingEventsIterator = incoming.entrySet().iterator();

        while (incomingEventsIterator.hasNext()) {
            Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> eventsEntry = incomingEventsIterator.next();
            CopyOnWriteArrayList<ProgressionEventRecord> incomingEvents = eventsEntry.getValue();
            for (ProgressionEventRecord incomingEvent : incomingEvents) {
                if (incomingEvent.getState() == ProgressionEventState.Opened) {
                    Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> activeEventsIterator = active.entrySet().iterator();
                    while (activeEventsIterator.hasNext()) {
                        Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> activeEventsEntry = activeEventsIterator.next();
                        ArrayList<ProgressionEventRecord> activeOpenedEvents = new ArrayList<>();
                        for (ProgressionEventRecord activeEvent : activeEventsEntry.getValue()) {
                            if (activeEvent.getState() == ProgressionEventState.Opened) {
                                activeOpenedEvents.add(activeEvent);
                            }
                        }
                        activeEventsEntry.getValue().removeAll(activeOpenedEvents);
                        // The sweep repeats for each incoming Opened record, and after the first
                        // it finds nothing more to remove; an event name left with an empty list
                        // is removed from the active map.
                        if (activeEventsEntry.getValue().size() == 0) {
                            activeEventsIterator.remove();
                        }
                    }
                }
            }
        }
    }

    public ProgressionMerger(ConcurrentHashMap activeEvents, ConcurrentHashMap newEvents) {
        this.active = activeEvents;
        this.incoming = newEvents;
    }
}
