/*
 * Icepick state injector for One2oneFragment: save writes the fragment's selectedPosition int into
 * the Bundle and restore reads it back, each also calling the superclass for any inherited state.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.os.Bundle;

import icepick.Injector;

// Saves and restores the selected list position of One2oneFragment.
@SuppressWarnings("unchecked")
public class One2oneFragment$$Icepick<T extends com.au.talrevio.tiqbiz.activities.one2one.One2oneFragment> extends Injector.Object<T> {
  /**
   * Keys pass through this Helper, which is built from this class's qualified name.
   */
  private static final Injector.Helper HELPER = new Injector.Helper("com.au.talrevio.tiqbiz.activities.one2one.One2oneFragment$$Icepick.");

  @Override
  public void restore(T target, Bundle state) {
    // A null Bundle means nothing was saved, so selectedPosition keeps its current value.
    if (state == null) return;
    target.selectedPosition = HELPER.getInt(state, "selectedPosition");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putInt(state, "selectedPosition", target.selectedPosition);
  }
}
