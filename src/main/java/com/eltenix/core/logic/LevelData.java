/*
 * Holds per-level game-economy state: the level number, the currency balance and per-name totals
 * bought, earned and spent, plus a timestamp and session ID stamped when the level is marked new.
 * The add methods accumulate totals per name, setNew stamps the entry once, and copy produces an
 * unstamped clone carrying the same totals. Getters hand out the live maps, so callers that change
 * them change this object's state directly.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class LevelData
  implements Serializable
{
  private static final long serialVersionUID = 5L;
  private long lastUpdate;
  private long lastSaved;
  private HashMap<String, Integer> balance = new HashMap();
  private HashMap<String, Integer> bought = new HashMap();
  private HashMap<String, Integer> earned = new HashMap();
  private int level = 1;
  /**
   * Once true it stays true, because setNew ignores all later calls.
   */
  private boolean newData = false;
  private long sessionId;
  private HashMap<String, Integer> spent = new HashMap();
  private long timestamp = 0L;
  
  public LevelData() {}
  
  public LevelData(int level, boolean isNew)
  {
    this();
    this.level = level;
    // With isNew true this reaches SDKClient for the session ID, so the client must be initialised
    // first.
    setNew(isNew);
  }
  
  public void addBought(String name, int amount)
  {
    // Adds to the existing total or starts one, e.g. addBought("sword", 2) then addBought("sword",
    // 3) leaves 5; the int sum wraps on overflow.
    if (this.bought.containsKey(name))
    {
      this.bought.put(name, this.bought.get(name) + amount);
      return;
    }
    this.bought.put(name, amount);
  }
  
  public void addEarned(String name, int amount)
  {
    if (this.earned.containsKey(name))
    {
      this.earned.put(name, this.earned.get(name) + amount);
      return;
    }
    this.earned.put(name, amount);
  }
  
  public void addSpent(String name, int amount)
  {
    if (this.spent.containsKey(name))
    {
      this.spent.put(name, this.spent.get(name) + amount);
      return;
    }
    this.spent.put(name, amount);
  }
  
  /**
   * Empties the four maps but keeps level, timestamp, session ID and the new flag.
   */
  public void clearMaps()
  {
    this.balance.clear();
    this.earned.clear();
    this.spent.clear();
    this.bought.clear();
  }
  
  public LevelData copy()
  {
    LevelData levelData = new LevelData();
    levelData.level = this.level;
    // The copy starts neither new nor stamped, and its session ID stays 0; the maps are shallow
    // clones, which keeps totals independent since Integer values are immutable.
    levelData.newData = false;
    levelData.timestamp = 0L;
    levelData.balance = ((HashMap)this.balance.clone());
    levelData.earned = ((HashMap)this.earned.clone());
    levelData.spent = ((HashMap)this.spent.clone());
    levelData.bought = ((HashMap)this.bought.clone());
    levelData.lastUpdate = this.lastUpdate;
    levelData.lastSaved = this.lastSaved;
    return levelData;
  }
  
  public HashMap<String, Integer> getBalance()
  {
    return this.balance;
  }
  
  public HashMap<String, Integer> getBought()
  {
    return this.bought;
  }
  
  public HashMap<String, Integer> getEarned()
  {
    return this.earned;
  }
  
  public int getLevel()
  {
    return this.level;
  }
  
  public long getSessionId()
  {
    return this.sessionId;
  }
  
  public HashMap<String, Integer> getSpent()
  {
    return this.spent;
  }
  
  public long getTimestamp()
  {
    return this.timestamp;
  }
  
  public boolean isNew()
  {
    return this.newData;
  }
  
  public void setBalance(HashMap<String, Integer> balance)
  {
    // A null balance is ignored, keeping the current map.
    if (balance != null) {
      this.balance = balance;
    }
  }
  
  public void setNew(boolean isNew)
  {
    // After the level is marked new, setNew(false) cannot unset it and a second setNew(true) does
    // not re-stamp the timestamp or session ID.
    if (this.newData) {
      return;
    }
    this.newData = isNew;
    if (isNew)
    {
      this.timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
      this.sessionId = SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId();
    }
  }
  
  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }
  
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("\nLevel: ").append(this.level);
    builder.append("\nTimestamp: ").append(this.timestamp);
    builder.append("\nIsNew: ").append(this.newData);
    builder.append("\nBalance: ").append(this.balance.toString());
    builder.append("\nSpent: ").append(this.spent.toString());
    builder.append("\nEarned: ").append(this.earned.toString());
    builder.append("\nBought: ").append(this.bought.toString());
    return builder.toString();
  }
}
