/*
 * Holds the position and view data for one item of a sectioned attendee list, together with a
 * Cursor over that section's child rows. Instances are filled through setters and can be reset
 * with clear for reuse. A cleared instance has its ints set to -1 and its label and cursor set to
 * null. getChildCursor uses decodedPosition as a 1-based row index into the child cursor and moves
 * that cursor before returning it.
 */
package com.meldavo.nativenetworking.list;

import android.database.Cursor;

/**
 * Holds the info for each page item
 */
@Deprecated
public class AttendeeSectionInfo {

    private int sectionIndex;
    private int viewType;
    private int originalPosition;
    private int decodedPosition;
    private String sectionLabel;
    private int topCount;
    private Cursor childCursor;

    protected AttendeeSectionInfo() {

    }

    /**
     * The copy is built field by field, so the copy and the original share the same Cursor object;
     * closing or moving it affects both.
     */
    @Override
    public AttendeeSectionInfo clone() {

        try {
            super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        AttendeeSectionInfo sectionInfo = new AttendeeSectionInfo();
        sectionInfo.setChildCursor(childCursor);
        sectionInfo.setOriginalPosition(originalPosition);
        sectionInfo.setDecodedPosition(decodedPosition);
        sectionInfo.setViewType(viewType);
        sectionInfo.setSectionLabel(sectionLabel);
        sectionInfo.setTopCount(topCount);
        sectionInfo.setSectionIndex(sectionIndex);
        return sectionInfo;
    }

    /**
     * Retrieves the child cursor.
     *
     * @return null if there is no proper cursor. Otherwise moves to the correct position in cursor
     * and sends it.
     */
    public Cursor getChildCursor() {
        // decodedPosition is 1-based; for example, 3 needs at least 3 rows and moves to row 2. A
        // value of 0 or -1, as after clear, gives null.
        if (childCursor != null && getDecodedPosition() > 0 && !childCursor.isClosed() &&
                childCursor.getCount() > getDecodedPosition() - 1) {
            childCursor.moveToPosition(getDecodedPosition() - 1);
            return childCursor;
        } else {
            return null;
        }
    }

    public int getChildCount() {
        // A missing or closed cursor counts as zero children.
        if (childCursor != null && !childCursor.isClosed()) {
            return childCursor.getCount();
        } else {
            return 0;
        }
    }

    public void clear() {
        // Every int is set to -1 and every reference to null, marking the instance as unset so
        // getChildCursor returns null.
        setDecodedPosition(-1);
        setOriginalPosition(-1);
        setChildCursor(null);
        setViewType(-1);
        setSectionLabel(null);
        setTopCount(-1);
        setSectionIndex(-1);
    }


    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    public void setSectionLabel(String sectionLabel) {
        this.sectionLabel = sectionLabel;
    }

    public int getTopCount() {
        return topCount;
    }

    public void setTopCount(int topCount) {
        this.topCount = topCount;
    }

    public int getDecodedPosition() {
        return decodedPosition;
    }

    public void setDecodedPosition(int decodedPosition) {
        this.decodedPosition = decodedPosition;
    }

    public int getOriginalPosition() {
        return originalPosition;
    }

    public void setOriginalPosition(int originalPosition) {
        this.originalPosition = originalPosition;
    }

    public void setChildCursor(Cursor childCursor) {
        this.childCursor = childCursor;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }
}
