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

/**
 * Aggregated "ce" metric that groups custom event entries by event name, so merged events with the
 * same name share one list.
 */
public final class CustomEvent extends AggregatedMetric
{
  private static final long serialVersionUID = 1L;
  private HashMap entriesByName;
  private String eventName;

  public CustomEvent(String paramString, CustomEventParams paramCustomEventParams)
  {
    this(paramString, paramCustomEventParams, false);
  }

  /**
   * Every event starts with exactly one entry, stamped with the current session id, under its own
   * name.
   */
  private CustomEvent(String paramString, CustomEventParams paramCustomEventParams, boolean paramBoolean)
  {
    super("Custom Event", "ce");
    this.eventName = paramString;
    CustomEventEntry localCustomEventEntry = new CustomEventEntry(paramCustomEventParams, paramBoolean);
    localCustomEventEntry.addRecordParameter("sessionId", Long.valueOf(SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId()));
    this.entriesByName = new HashMap();
    this.entriesByName.put(paramString, new ArrayList());
    ((ArrayList)this.entriesByName.get(paramString)).add(localCustomEventEntry);
  }

  @Override
  public boolean addEntry(Metric metric)
  {
    return addEntry((CustomEvent)metric);
  }

  /**
   * Merges another event's entries into this one, keyed by name; returns false only for a null
   * argument.
   */
  public boolean addEntry(CustomEvent paramCustomEvent)
  {
    if (paramCustomEvent != null)
    {
      Iterator localIterator1 = paramCustomEvent.entriesByName.entrySet().iterator();
      while (localIterator1.hasNext())
      {
        Map.Entry localEntry = (Map.Entry)localIterator1.next();
        if (this.entriesByName.get(localEntry.getKey()) == null)
        {
          // A name not yet present adopts the other event's list itself, so later additions here
          // also show up in the other event.
          this.entriesByName.put((String)localEntry.getKey(), (ArrayList)localEntry.getValue());
          continue;
        }
        ((ArrayList)this.entriesByName.get(localEntry.getKey())).addAll((Collection)localEntry.getValue());
      }
      return true;
    }
    return false;
  }

  /**
   * Applies the parameter to every entry under every name, overwriting any earlier value for the
   * same key.
   */
  public void addRecordParameter(String paramString, Object paramObject)
  {
    Iterator localIterator1 = this.entriesByName.values().iterator();
    while (localIterator1.hasNext())
    {
      Iterator localIterator2 = ((ArrayList)localIterator1.next()).iterator();
      while (localIterator2.hasNext())
        ((CustomEventEntry)localIterator2.next()).addRecordParameter(paramString, paramObject);
    }
  }

  public String getEventName()
  {
    return this.eventName;
  }

  /**
   * Counts entries across all names, not distinct names: two merged events with one entry each
   * give 2.
   */
  public int size()
  {
    int i = 0;
    Iterator localIterator = this.entriesByName.values().iterator();
    while (localIterator.hasNext())
      i += ((ArrayList)localIterator.next()).size();
    return i;
  }

  /**
   * Builds {"entries":[{"name":..., "entries":[...]}]} with one group per event name; on failure
   * the partly filled object is still returned.
   */
  public JSONObject toJSON()
  {
    JSONObject localJSONObject1 = new JSONObject();
    try
    {
      JSONArray localJSONArray1 = new JSONArray();
      Iterator localIterator1 = this.entriesByName.entrySet().iterator();
      while (localIterator1.hasNext())
      {
        Map.Entry localEntry = (Map.Entry)localIterator1.next();
        JSONObject localJSONObject2 = new JSONObject();
        localJSONObject2.put("name", UrlEncoder.encode((String)localEntry.getKey(), "UTF-8"));
        JSONArray localJSONArray2 = new JSONArray();
        Iterator localIterator2 = ((ArrayList)localEntry.getValue()).iterator();
        while (localIterator2.hasNext())
        {
          CustomEventEntry localCustomEventEntry = (CustomEventEntry)localIterator2.next();
          JSONObject localJSONObject3 = localCustomEventEntry.toJSON();
          // Record parameters such as sessionId are added to each entry's JSON here, after the
          // entry's own fields.
          putDataProperties(localJSONObject3, localCustomEventEntry.getRecordParameters());
          localJSONArray2.put(localJSONObject3);
        }
        localJSONObject2.put("entries", localJSONArray2);
        localJSONArray1.put(localJSONObject2);
      }
      localJSONObject1.put("entries", localJSONArray1);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return localJSONObject1;
  }
}
