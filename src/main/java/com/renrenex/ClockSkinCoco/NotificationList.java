/*
 * Keeps notifications ordered newest first by post time and finds them by package, tag and id.
 * Lookups and removals ignore the post time they are given, so a re-posted notification with the
 * same key matches its earlier entry. replace removes that entry and inserts the new one at its
 * sorted place.
 */
package com.renrenex.ClockSkinCoco;

import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Comparator;

class NotificationList {
    private final ArrayList<NotificationEntry> entries = new ArrayList<>();
    /**
     * Orders entries by ascending post time; insertSorted uses it to find where a new entry
     * belongs in the descending list.
     */
    private final Comparator<NotificationEntry> postTimeComparator = new Comparator<NotificationEntry>() {
        @Override
        public int compare(NotificationEntry a, NotificationEntry b) {
            return Long.compare(a.notification.getPostTime(), b.notification.getPostTime());
        }
    };

    /**
     * Tags match when both are null or both are equal; a null package never matches. postTime is
     * accepted but never compared.
     */
    private NotificationEntry findEntry(String pkg, String tag, int id, long postTime) {
        if (pkg == null) {
            return null;
        }
        int len = this.entries.size();

        for (int i = 0; i < len; i++) {
            NotificationEntry test = this.entries.get(i);
            if (((tag == null && test.notification.getTag() == null) || (tag != null && tag.equals(test.notification.getTag()))) && pkg.equals(test.notification.getPackageName()) && id == test.notification.getId()) {
                return test;
            }
        }
        return null;
    }

    public int size() {
        return entries.size();
    }

    /**
     * Returns the new position, which can differ from the old one when the post time changed.
     */
    public int replace(NotificationEntry entry) {
        StatusBarNotification sbn = entry.notification;
        String pkg = sbn.getPackageName();
        String tag = sbn.getTag();
        int id = sbn.getId();
        long postTime = sbn.getPostTime();
        this.removeEntry(pkg, tag, id, postTime);
        return insertSorted(entry);
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside 0 to size-1.
     */
    public NotificationEntry getEntry(int num){
        return entries.get(num);
    }
    /**
     * Uses the same matching rule as findEntry but returns the position, or -1 when nothing
     * matches.
     */
    int indexOf(String pkg, String tag, int id, long postTime) {
        if (pkg == null) {
            return -1;
        }
        int len = this.entries.size();
        for (int i = 0; i < len; i++) {
            NotificationEntry test = this.entries.get(i);
            if (((tag == null && test.notification.getTag() == null) || (tag != null && tag.equals(test.notification.getTag()))) && pkg.equals(test.notification.getPackageName()) && id == test.notification.getId()) {
                return i;
            }
        }
        return -1;
    }

    public NotificationEntry removeEntry(String pkg, String tag, int id, long postTime) {
        NotificationEntry entry = findEntry(pkg, tag, id, postTime);
        if (entry != null) {
            entries.remove(entry);
        }
        return entry;
    }

    /**
     * Inserts before the first entry posted earlier than the new one, which keeps the list in
     * descending order; entries with an equal time stay ahead. With times [300, 200, 100], 250
     * goes to index 1 and another 200 goes to index 2; an empty list gives 0.
     */
    public int insertSorted(NotificationEntry entry) {
        int len = entries.size();
        int pos;

        for (pos = 0; pos < len; pos++) {
            if (postTimeComparator.compare(entries.get(pos), entry) < 0) {
                break;
            }
        }
        entries.add(pos, entry);
        return pos;
    }

    /**
     * fragment is overwritten each time the pager adapter builds this entry's page, so it points
     * at the most recently created page.
     */
    static final class NotificationEntry {
        final StatusBarNotification notification;
        NotificationItemFragment fragment;

        NotificationEntry(StatusBarNotification notification, NotificationItemFragment fragment) {
            this.notification = notification;
            this.fragment = fragment;
        }

        void setFragment(NotificationItemFragment fragment) {
            this.fragment = fragment;
        }
    }

}
