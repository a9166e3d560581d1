package de.drarotra.timetracker.activity;

/**
 * One entry of the navigation drawer: an icon and a label.
 */
public class ObjectDrawerItem {
    /**
     * Drawable resource id of the icon.
     */
    public int icon;

    /**
     * Label shown next to the icon.
     */
    public String name;

    public ObjectDrawerItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
