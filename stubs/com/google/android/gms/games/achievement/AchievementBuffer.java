// Plain stand-in for Play Games' achievement buffer: a list that is emptied on release.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> entries;

    public AchievementBuffer(List<Achievement> entries) {
        this.entries = new ArrayList<Achievement>(entries);
    }

    @Override
    public Iterator<Achievement> iterator() {
        return entries.iterator();
    }

    public void release() {
        entries.clear();
    }
}
