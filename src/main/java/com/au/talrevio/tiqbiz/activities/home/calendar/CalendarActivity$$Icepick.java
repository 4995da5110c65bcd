/*
 * Writes a CalendarActivity's selectedMonth and selectedDay into a Bundle as Serializable values
 * and reads them back, through a helper built with this class's qualified-name prefix. On restore,
 * a null Bundle leaves both fields untouched. The superclass injector runs after the fields on
 * restore and before them on save.
 */
package com.au.talrevio.tiqbiz.activities.home.calendar;

import android.os.Bundle;

import icepick.Injector;

import org.threeten.bp.LocalDate;

public class CalendarActivity$$Icepick<T extends com.au.talrevio.tiqbiz.activities.home.calendar.CalendarActivity> extends Injector.Object<T> {
  private static final Injector.Helper BUNDLER = new Injector.Helper("com.au.talrevio.tiqbiz.activities.home.calendar.CalendarActivity$$Icepick.");

  @Override
  public void restore(final T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.selectedMonth = (LocalDate) BUNDLER.getSerializable(state, "selectedMonth");
    target.selectedDay = (LocalDate) BUNDLER.getSerializable(state, "selectedDay");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    BUNDLER.putSerializable(state, "selectedMonth", target.selectedMonth);
    BUNDLER.putSerializable(state, "selectedDay", target.selectedDay);
  }
}
