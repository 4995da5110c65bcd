/*
 * Copies the fragment's showFooter flag and its quick link and account ids into a Bundle and back,
 * under keys prefixed by the helper's class-name string. restore does nothing for a null Bundle
 * and sets the fields before calling super, while save calls super first.
 */
package com.au.talrevio.tiqbiz.activities.home.quick_links;

import android.os.Bundle;

import icepick.Injector;

public class QuickLinkButtonFragment$$Icepick<T extends QuickLinkButtonFragment> extends Injector.Object<T> {
  private static final Injector.Helper h = new Injector.Helper("com.au.talrevio.tiqbiz.activities.home.quick_links.QuickLinkButtonFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.showFooter = h.getBoolean(state, "showFooter");
    target.quickLinkId = h.getBoxedLong(state, "quickLinkId");
    target.accountId = h.getBoxedLong(state, "accountId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    h.putBoolean(state, "showFooter", target.showFooter);
    h.putBoxedLong(state, "quickLinkId", target.quickLinkId);
    h.putBoxedLong(state, "accountId", target.accountId);
  }
}
