/*
 * Represents one or more occurrences of a named custom event, grouped by event name, and folds
 * further events of the same kind into itself. The constructor builds a single CustomEventEntry
 * from the caller's params, stamps it with the current session id and files it under the event
 * name. addEntry merges another event's name-to-list map into this one. toJSON walks every group
 * and entry to produce an "entries" array of {name, entries} objects, while addRecordParameter and
 * size visit every entry across all groups.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.hash.UrlEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric
{
  private static final long serialVersionUID = 1L;
  /**
   * Maps each event name to an ArrayList of CustomEventEntry objects; a newly constructed event
   * holds exactly one name with a one-element list.
   */
  private HashMap entriesByName;
  /**
   * Set only in the constructor, so after merges bring in other names getEventName still returns
   * the original one.
   */
  private String eventName;

  public CustomEvent(String eventName, CustomEventParams params)
  {
    this(eventName, params, false);
  }

  private CustomEvent(String eventName, CustomEventParams params, boolean paramBoolean)
  {
    super("Custom Event", "ce");
    this.eventName = eventName;
    CustomEventEntry entry = new CustomEventEntry(params, paramBoolean);
    // The session id is read once at construction and stored as a record parameter, so the entry
    // carries that value even if it is merged or serialized later.
    entry.addRecordParameter("sessionId", Long.valueOf(SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId()));
    this.entriesByName = new HashMap();
    this.entriesByName.put(eventName, new ArrayList());
    ((ArrayList)this.entriesByName.get(eventName)).add(entry);
  }

  @Override
  public boolean addEntry(Metric metric)
  {
    // Any Metric that is not a CustomEvent raises ClassCastException here; null passes the cast
    // and yields false.
    return addEntry((CustomEvent)metric);
  }

  public boolean addEntry(CustomEvent other)
  {
    if (other != null)
    {
      Iterator iterator = other.entriesByName.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        // For a name new to this map, the other event's list object itself is stored rather than a
        // copy, so later additions under that name go into a list both events refer to.
        if (this.entriesByName.get(entry.getKey()) == null)
        {
          this.entriesByName.put((String)entry.getKey(), (ArrayList)entry.getValue());
          continue;
        }
        ((ArrayList)this.entriesByName.get(entry.getKey())).addAll((Collection)entry.getValue());
      }
      // Returns true for any non-null argument, even one with no entries.
      return true;
    }
    return false;
  }

  public void addRecordParameter(String key, Object value)
  {
    Iterator listIterator = this.entriesByName.values().iterator();
    while (listIterator.hasNext())
    {
      Iterator entryIterator = ((ArrayList)listIterator.next()).iterator();
      while (entryIterator.hasNext())
        ((CustomEventEntry)entryIterator.next()).addRecordParameter(key, value);
    }
  }

  public String getEventName()
  {
    return this.eventName;
  }

  public int size()
  {
    int count = 0;
    // Counts entries across all names, e.g. two names holding 3 and 2 entries give 5.
    Iterator iterator = this.entriesByName.values().iterator();
    while (iterator.hasNext())
      count += ((ArrayList)iterator.next()).size();
    return count;
  }

  public JSONObject toJSON()
  {
    JSONObject json = new JSONObject();
    try
    {
      JSONArray groups = new JSONArray();
      Iterator groupIterator = this.entriesByName.entrySet().iterator();
      while (groupIterator.hasNext())
      {
        Map.Entry group = (Map.Entry)groupIterator.next();
        JSONObject groupJson = new JSONObject();
        // Group names are URL-encoded as UTF-8 before output, while each entry's body comes from
        // CustomEventEntry.toJSON.
        groupJson.put("name", UrlEncoder.encode((String)group.getKey(), "UTF-8"));
        JSONArray entries = new JSONArray();
        Iterator entryIterator = ((ArrayList)group.getValue()).iterator();
        while (entryIterator.hasNext())
        {
          CustomEventEntry entry = (CustomEventEntry)entryIterator.next();
          JSONObject entryJson = entry.toJSON();
          // Record parameters such as the session id are passed with each entry's JSON to the
          // inherited putDataProperties.
          putDataProperties(entryJson, entry.getRecordParameters());
          entries.put(entryJson);
        }
        groupJson.put("entries", entries);
        groups.put(groupJson);
      }
      json.put("entries", groups);
    }
    catch (Exception e)
    {
      // Any failure while building is only printed, so the caller may receive a partial or empty
      // object instead of an exception.
      e.printStackTrace();
    }
    return json;
  }
}
