/*
 * Aggregates progression events as a map from event name to a list of records. A metric built with
 * params holds one record tagged with the current session id. Merging another metric hands both
 * maps to ProgressionMerger and keeps its result. Only Closed records are counted by size, moved
 * out by extractClosed and written by toJSON, and the last two remove what they take, so a record
 * is emitted once. Opened records stay until a Closing record closes them or removeOpened drops
 * them.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.hash.UrlEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressionMetric extends AggregatedMetric {
  public static final long serialVersionUID = 1L;
  
  /**
   * Maps each event name to a CopyOnWriteArrayList of records; removeOpened, extractClosed and
   * toJSON remove any name left with no records.
   */
  private ConcurrentHashMap key2records = new ConcurrentHashMap();
  
  public ProgressionMetric() {
    // Null params skip record creation, so this metric starts empty.
    this(null, null, null);
  }
  
  /**
   * Drops every Opened record and then any event name whose list is left empty; records in other
   * states stay.
   */
  public void removeOpened() {
    Iterator iter = key2records.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      CopyOnWriteArrayList<ProgressionEventRecord> events = (CopyOnWriteArrayList<ProgressionEventRecord>)entry.getValue();
      ArrayList<ProgressionEventRecord> localRecords = new ArrayList<ProgressionEventRecord>();
      for (ProgressionEventRecord record : events) {
        if (record.getState() == ProgressionEventState.Opened)
          localRecords.add(record); 
      } 
      events.removeAll(localRecords);
      if (events.size() == 0)
        iter.remove(); 
    } 
  }
  
  public ProgressionMetric(String eventName, ProgressionEventParams params, ProgressionEventState state) {
    super("Progression Event", "pe");
    if (params != null) {
      ProgressionEventRecord event = new ProgressionEventRecord(params, state);
      // The session id is read from the SDK client singleton when the record is created, so that
      // client must be set up before such a metric is built.
      event.putAttribute("sessionId", Long.valueOf(SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId()));
      CopyOnWriteArrayList<ProgressionEventRecord> list = new CopyOnWriteArrayList<ProgressionEventRecord>();
      list.add(event);
      this.key2records.put(eventName, list);
    } 
  }
  
  /**
   * Writes each Closed record as its params JSON plus the URL-encoded event name as id, its start
   * time as timestamp and its attributes. It then removes those records from the list and leaves
   * records in other states in place.
   */
  private void appendRecords(JSONArray jsonArray, String eventName, CopyOnWriteArrayList<ProgressionEventRecord> eventList) throws JSONException {
    ArrayList<ProgressionEventRecord> closedEvents = new ArrayList<ProgressionEventRecord>();
    for (ProgressionEventRecord record : eventList) {
      if (!record.isClosed())
        continue; 
      JSONObject eventJson = record.toJsonWithDuration();
      eventJson.put("id", UrlEncoder.encode(eventName, "UTF-8"));
      eventJson.put("timestamp", record.getStartTimestamp());
      putDataProperties(eventJson, record.getAttributes());
      jsonArray.put(eventJson);
      closedEvents.add(record);
    } 
    eventList.removeAll(closedEvents);
  }
  
  public boolean mergeFrom(ProgressionMetric metric) {
    // The merger changes this metric's lists and the argument's lists in place, so the argument
    // loses the incoming records that were consumed.
    this.key2records = (new ProgressionMerger(this.key2records, metric.key2records)).mergeAll();
    return true;
  }
  
  @Override
  public boolean addEntry(Metric metric) {
    // The cast means any other Metric type fails with ClassCastException; a completed merge always
    // returns true.
    return mergeFrom((ProgressionMetric)metric);
  }
  
  /**
   * Moves Closed records into a new metric under the same names and removes them, and any emptied
   * names, from this one. For example, a name holding [Opened, Closed] keeps [Opened] here and the
   * new metric gets [Closed]. Returns null when nothing was Closed.
   */
  public ProgressionMetric extractClosed() {
    ProgressionMetric extractedProgression = new ProgressionMetric();
    try {
      Iterator<Map.Entry> iter = this.key2records.entrySet().iterator();
      Map.Entry entry;
      while (iter.hasNext()) {
        CopyOnWriteArrayList<ProgressionEventRecord> records;
        entry = iter.next();
        records = (CopyOnWriteArrayList<ProgressionEventRecord>)entry.getValue();
        String eventName = (String)entry.getKey();
        ArrayList<ProgressionEventRecord> recordsToRemove = new ArrayList<ProgressionEventRecord>();
        for (ProgressionEventRecord record : records) {
          if (record.isClosed()) {
            if (extractedProgression.key2records.get(eventName) == null)
              extractedProgression.key2records.put(eventName, new CopyOnWriteArrayList<ProgressionEventRecord>()); 
            ((CopyOnWriteArrayList)extractedProgression.key2records.get(eventName)).add(record);
            recordsToRemove.add(record);
          } 
        } 
        records.removeAll(recordsToRemove);
        if (records.size() == 0)
          iter.remove(); 
      } 
    } catch (Exception e) {
      e.printStackTrace();
    } 
    if (extractedProgression.key2records.size() > 0)
      return extractedProgression; 
    return null;
  }
  
  /**
   * Lists each event name once if at least one of its records is Opened; a null map is first
   * replaced by an empty one.
   */
  public ArrayList getOpenedEventNames() {
    if (this.key2records == null)
      this.key2records = new ConcurrentHashMap<Object, Object>(); 
    ArrayList<String> list = new ArrayList();
    for (Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> entry : (Set<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>>) this.key2records.entrySet()) {
      for (ProgressionEventRecord record : entry.getValue()) {
        if (record.getState() == ProgressionEventState.Opened) {
          list.add(entry.getKey());
          break;
        } 
      } 
    } 
    return list;
  }
  
  @Override
  public int size() {
    // Counts only Closed records, which are the ones toJSON would write.
    int count = 0;
    for (CopyOnWriteArrayList<ProgressionEventRecord> eventList : (Collection<CopyOnWriteArrayList<ProgressionEventRecord>>) this.key2records.values()) {
      for (ProgressionEventRecord record : eventList) {
        if (record.isClosed())
          count++; 
      } 
    } 
    return count;
  }

  /**
   * Serializing consumes the data: Closed records are written and removed and names left empty are
   * dropped, so a second call writes only records closed since the first.
   */
  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      JSONArray jsonArray = new JSONArray();
      Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iter = this.key2records.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> entry = iter.next();
        CopyOnWriteArrayList<ProgressionEventRecord> eventList = entry.getValue();
        appendRecords(jsonArray, entry.getKey(), eventList);
        if (eventList.size() == 0)
          iter.remove(); 
      } 
      json.put("entries", jsonArray);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return json;
  }
}
