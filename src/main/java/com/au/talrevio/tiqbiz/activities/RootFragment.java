/*
 * Callbacks for a tab's root fragment when its tab is selected, deselected or tapped again.
 */
package com.au.talrevio.tiqbiz.activities;

public interface RootFragment
{
    void onTabBarTabSelected();
    void onTabBarTabUnSelected();
    void onTabBarButtonClickedWhenTabAlreadySelected();
}
