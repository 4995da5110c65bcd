package com.au.talrevio.tiqbiz.activities.home.calendar;

import android.os.Bundle;

import icepick.Injector;

import org.c.a.g;

public class CalendarActivity$$Icepick<T extends com.au.talrevio.tiqbiz.activities.home.calendar.CalendarActivity> extends Injector.Object<T> {
  private static final Injector.Helper BUNDLER = new Injector.Helper("com.au.talrevio.tiqbiz.activities.home.calendar.CalendarActivity$$Icepick.");

  @Override
  public void restore(final T target, Bundle state) {
    // With no bundle, both fields keep their current values, so onCreate takes its fresh-start
    // path.
    if (state == null) {
      return;
    }
    target.selectedMonth = (g) BUNDLER.e(state, "selectedMonth");
    target.selectedDay = (g) BUNDLER.e(state, "selectedDay");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    // These keys must match the ones read in restore.
    BUNDLER.a(state, "selectedMonth", target.selectedMonth);
    BUNDLER.a(state, "selectedDay", target.selectedDay);
  }
}
