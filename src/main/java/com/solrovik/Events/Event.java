/*
 * Pairs a kind of app event (login, logout, environment change) with the Context that raised it.
 */
package com.solrovik.Events;

import android.content.Context;

public class Event {

  public Context context;
  public EventType type;

  public enum EventType{
    LOGIN,
    LOGOUT,
    ENV_CHANGED
  }

  public Event(EventType type,Context context){
    this.type = type;
    this.context = context;
  }
}
