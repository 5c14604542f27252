/*
 * Holds a badge value string; each call to setBadgeSize replaces it, marks the object changed and
 * notifies every registered java.util.Observable observer.
 */
package com.zenlavik.tedxand.Notifications;

import java.util.Observable;

public class BadgeChange extends Observable {
    private String badgeSize;

    public BadgeChange(String badgeSize) {
        this.badgeSize = badgeSize;
    }

    public String getBadgeSize() {
        return badgeSize;
    }

    public void setBadgeSize(String weather) {
        this.badgeSize = weather;
        setChanged();
        notifyObservers();
    }
}
