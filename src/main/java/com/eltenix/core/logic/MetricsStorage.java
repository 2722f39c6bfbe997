/*
 * Collects metrics for upload, grouped per game level in a map from the level number as a string
 * to UserMetrics, and serialises them into one JSON object keyed by level. setLevel keeps an entry
 * for a level and for the one after it, which the currency methods rely on because they write into
 * level + 1. addMetric checks network storage status before storing, and eventCount tracks
 * accepted metrics plus levels marked new for size(). Other storages can feed this one by moving
 * their people data across or by copying their higher-level entries.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.people.PeopleData;
import com.eltenix.core.utils.hash.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsStorage
  implements Serializable
{
  public static final String NAME = "MetricsStorage";
  private static final long serialVersionUID = 5L;
  /**
   * Counts accepted metrics and levels marked new; clearUserMetrics resets it, while
   * absorbPeopleData and copyHigherLevels leave it unchanged.
   */
  private int eventCount = 0;
  private String prevUserId;
  private String userId;
  private HashMap<String, UserMetrics> userMetrics = new HashMap();
  
  public MetricsStorage()
  {
    // Guarantees entries "1" and "2" exist from construction.
    setLevel(1, null, false);
  }
  
  public MetricsStorage(int level)
  {
    // The default constructor runs first, so levels 1 and 2 always exist alongside the requested
    // level and the next, e.g. new MetricsStorage(5) holds "1", "2", "5" and "6".
    this();
    setLevel(level, null, false);
  }
  
  private void putLevelData(JSONObject json, LevelData levelData)
    throws JSONException
  {
    // Level data is written only for a stamped entry, so an unstamped level serialises without
    // timestamp, balance or totals even when it has events.
    if (levelData.getTimestamp() != 0L)
    {
      json.put("timestamp", levelData.getTimestamp());
      if (levelData.getSessionId() != 0L) {
        json.put("sessionId", levelData.getSessionId());
      }
      if (levelData.getBalance().size() > 0)
      {
        JSONObject balance = new JSONObject();
        Iterator iterator = levelData.getBalance().entrySet().iterator();
        while (iterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)iterator.next();
          // Names are URL-encoded as UTF-8 before becoming JSON keys; the three maps below are
          // handled the same way.
          balance.put(UrlEncoder.encode((String)entry.getKey(), "UTF-8"), entry.getValue());
        }
        json.put("balance", balance);
      }
      if (levelData.getEarned().size() > 0)
      {
        JSONObject earned = new JSONObject();
        Iterator iterator = levelData.getEarned().entrySet().iterator();
        while (iterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)iterator.next();
          earned.put(UrlEncoder.encode((String)entry.getKey(), "UTF-8"), entry.getValue());
        }
        json.put("earned", earned);
      }
      if (levelData.getSpent().size() > 0)
      {
        JSONObject spent = new JSONObject();
        Iterator iterator = levelData.getSpent().entrySet().iterator();
        while (iterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)iterator.next();
          spent.put(UrlEncoder.encode((String)entry.getKey(), "UTF-8"), entry.getValue());
        }
        json.put("spent", spent);
      }
      if (levelData.getBought().size() > 0)
      {
        JSONObject bought = new JSONObject();
        Iterator iterator = levelData.getBought().entrySet().iterator();
        while (iterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)iterator.next();
          bought.put(UrlEncoder.encode((String)entry.getKey(), "UTF-8"), entry.getValue());
        }
        json.put("bought", bought);
      }
    }
  }
  
  public void addBought(int level, int amount, String name)
  {
    // Totals go to the entry for level + 1, e.g. addBought(3, 10, "gem") updates key "4"; if that
    // entry is missing, get returns null and this throws, so setLevel for 3 or 4 must have run
    // first.
    String key = String.valueOf(level + 1);
    this.userMetrics.get(key).addBought(name, amount);
  }
  
  public void addEarned(int level, int amount, String name)
  {
    String key = String.valueOf(level + 1);
    this.userMetrics.get(key).addEarned(name, amount);
  }
  
  public synchronized boolean addMetric(int level, Metric metric)
  {
    return addMetricWithInProgress(level, metric, null);
  }
  
  /**
   * Only this method, addMetric and size synchronise on the instance.
   */
  public synchronized boolean addMetricWithInProgress(int level, Metric metric, ArrayList<String> inProgress)
  {
    if ((metric == null) || (this.userMetrics == null)) {
      return false;
    }
    // In-progress names are URL-encoded and attached before the network status check, so a metric
    // rejected below still carries the parameter.
    if ((inProgress != null) && (inProgress.size() > 0))
    {
      ArrayList encodedInProgress = new ArrayList();
      Iterator iterator = inProgress.iterator();
      while (iterator.hasNext()) {
        encodedInProgress.add(UrlEncoder.encode((String)iterator.next(), "UTF-8"));
      }
      if ((metric instanceof AggregatedMetric)) {
        ((AggregatedMetric)metric).addRecordParameter("inProgress", encodedInProgress);
      } else {
        metric.addParameter("inProgress", encodedInProgress);
      }
    }
    NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
    // Returns false without storing when there is no network storage or it rejects this metric.
    if ((networkStorage == null) || (!networkStorage.isStatusOk(metric))) {
      return false;
    }
    String key = String.valueOf(level);
    // Unlike the currency methods, a missing level entry is created here instead of failing.
    if (this.userMetrics.get(key) == null) {
      this.userMetrics.put(String.valueOf(level), new UserMetrics(level, false, null));
    }
    boolean added = this.userMetrics.get(key).addMetric(metric);
    boolean isCustomEvent = metric instanceof CustomEvent;
    if (added) {
      CoreLog.i("ElteNix", "Event Add: " + metric.getMetricName() + (isCustomEvent ? " '" + ((CustomEvent)metric).getEventName() + "'" : ""));
    } else {
      CoreLog.i("ElteNix", "Failed add " + metric.getMetricName() + " event");
    }
    // Only a successful add counts toward size().
    if (added) {
      this.eventCount++;
    }
    return added;
  }
  
  public void absorbPeopleData(MetricsStorage storage)
  {
    if (!storage.containsMetric("pl")) {
      return;
    }
    // For each level in the other storage, its "pl" people data is removed from the source and
    // either added to this storage's same key, creating the entry if needed, or merged into the
    // people data already there, so it ends up in only one storage.
    Iterator iterator = storage.userMetrics.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      String key = (String)entry.getKey();
      UserMetrics sourceMetrics = (UserMetrics)entry.getValue();
      PeopleData peopleData = (PeopleData)sourceMetrics.getAggregatedMetrics().get("pl");
      if (peopleData != null)
      {
        sourceMetrics.getAggregatedMetrics().remove("pl");
        UserMetrics targetMetrics = this.userMetrics.get(key);
        if (targetMetrics == null)
        {
          targetMetrics = new UserMetrics(sourceMetrics.getLevelData().getLevel(), false, null);
          this.userMetrics.put(key, targetMetrics);
        }
        if (!targetMetrics.getAggregatedMetrics().containsKey("pl")) {
          targetMetrics.addMetric(peopleData);
        } else {
          ((PeopleData)targetMetrics.getAggregatedMetrics().get("pl")).merge(peopleData);
        }
      }
    }
  }
  
  public void addSpent(int level, int amount, String name)
  {
    String key = String.valueOf(level + 1);
    this.userMetrics.get(key).addSpent(name, amount);
  }
  
  public void clearUserMetrics()
  {
    // Entries are cleared in place rather than removed, so the level keys remain afterwards.
    Iterator iterator = this.userMetrics.values().iterator();
    while (iterator.hasNext()) {
      ((UserMetrics)iterator.next()).clear();
    }
    this.eventCount = 0;
  }
  
  public boolean containsMetric(String metricCode)
  {
    Iterator iterator = this.userMetrics.entrySet().iterator();
    while (iterator.hasNext()) {
      if (((UserMetrics)((Map.Entry)iterator.next()).getValue()).containsMetric(metricCode)) {
        return true;
      }
    }
    return false;
  }
  
  public void copyHigherLevels(int level, MetricsStorage storage)
  {
    Iterator iterator = storage.userMetrics.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      // Filters on the level held in LevelData, not on the map key, and replaces any entry here
      // under the same key with a copy.
      if (((UserMetrics)entry.getValue()).getLevelData().getLevel() > level)
      {
        UserMetrics metrics = ((UserMetrics)entry.getValue()).copy();
        this.userMetrics.put((String)entry.getKey(), metrics);
      }
    }
  }
  
  public String getPrevUserId()
  {
    return this.prevUserId;
  }
  
  public String getUserId()
  {
    return this.userId;
  }
  
  public void setLevel(int level, HashMap<String, Integer> balance, boolean isNew)
  {
    String key = String.valueOf(level);
    int nextLevel = level + 1;
    String nextKey = String.valueOf(nextLevel);
    // A new level gets fresh UserMetrics; an existing one keeps its metrics and only updates the
    // new flag and, when non-null, the balance, and because setNew is sticky, isNew false does not
    // clear an earlier true.
    if (!this.userMetrics.containsKey(key)) {
      this.userMetrics.put(key, new UserMetrics(level, isNew, balance));
    } else {
      this.userMetrics.get(key).getLevelData().setNew(isNew);
      this.userMetrics.get(key).getLevelData().setBalance(balance);
    }
    // Ensures the entry that addBought, addEarned and addSpent write into.
    if (!this.userMetrics.containsKey(nextKey)) {
      this.userMetrics.put(nextKey, new UserMetrics(nextLevel, false, null));
    }
    // A level marked new counts toward size() even before any metric is added to it.
    if (isNew) {
      this.eventCount++;
    }
  }
  
  public void setPrevUserId(String prevUserId)
  {
    this.prevUserId = prevUserId;
  }
  
  public void setUserId(String userId)
  {
    this.userId = userId;
  }
  
  public synchronized int size()
  {
    return this.eventCount;
  }
  
  public JSONObject toJSON()
  {
    JSONObject json = new JSONObject();
    try
    {
      Iterator entryIterator = this.userMetrics.entrySet().iterator();
      while (entryIterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)entryIterator.next();
        LevelData levelData = ((UserMetrics)entry.getValue()).getLevelData();
        ArrayList metrics = ((UserMetrics)entry.getValue()).getMetrics();
        HashMap aggregatedMetrics = ((UserMetrics)entry.getValue()).getAggregatedMetrics();
        // Levels with no metrics are skipped entirely, including their level data.
        if (((UserMetrics)entry.getValue()).getMetricsCount() != 0)
        {
          JSONObject levelJson = new JSONObject();
          putLevelData(levelJson, levelData);
          JSONObject events = new JSONObject();
          if (metrics.size() > 0)
          {
            Iterator metricIterator = metrics.iterator();
            while (metricIterator.hasNext())
            {
              Metric metric = (Metric)metricIterator.next();
              // Plain metrics are grouped by metric code into arrays, e.g. two metrics sharing a
              // code yield one array of two JSON objects.
              if (!events.has(metric.getMetricCode())) {
                events.put(metric.getMetricCode(), new JSONArray());
              }
              events.getJSONArray(metric.getMetricCode()).put(metric.toJSON());
            }
          }
          if (aggregatedMetrics.size() > 0)
          {
            Iterator aggregatedIterator = aggregatedMetrics.entrySet().iterator();
            while (aggregatedIterator.hasNext())
            {
              AggregatedMetric aggregatedMetric = (AggregatedMetric)((Map.Entry)aggregatedIterator.next()).getValue();
              // An aggregated metric contributes its "entries" value only when no plain metric
              // already used the same code; otherwise it is left out of the output.
              if (!events.has(aggregatedMetric.getMetricCode())) {
                events.put(aggregatedMetric.getMetricCode(), aggregatedMetric.toJSON().get("entries"));
              }
            }
          }
          if (events.length() > 0) {
            levelJson.put("events", events);
          }
          // Keeps empty level objects out of the result.
          if (levelJson.length() > 0) {
            json.put(String.valueOf(entry.getKey()), levelJson);
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any exception stops serialisation and is logged, and the partly filled object built so far
      // is still returned.
      CoreLog.e("MetricsStorage", "", e);
    }
    return json;
  }
  
  @Override
  public String toString()
  {
    return "MetricsStorage{userMetrics=" + this.userMetrics + '}';
  }
}
