/*
 * Font asset paths, relative to the assets folder, for the bold, regular and icon typefaces.
 */
package com.au.talrevio.tiqbiz;

public class Constants
{
    // Font names
    public static final String BOLD_FONT = "fonts/Muli-Bold.ttf";
    public static final String REGULAR_FONT = "fonts/Muli-Regular.ttf";
    public static final String ICON_FONT = "fonts/ElegantIcons.ttf";

}
