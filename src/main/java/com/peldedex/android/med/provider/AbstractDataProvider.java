package com.peldedex.android.med.provider;

/**
 * The items of a list that can be reordered by drag and swiped to pin or remove, with the undo of
 * the last removal.
 */
public abstract class AbstractDataProvider {

    /**
     * One item of the list: a tag with its pinned state.
     */
    public static abstract class Data {
        public abstract long getId();

        public abstract int getViewType();

        public abstract String getTag();

        public abstract String getText();

        public abstract String getAbstract();

        public abstract String getCategory();

        public abstract String getIcon();

        public abstract int getColor();

        public abstract double getAmount();

        public abstract double getValue();

        public abstract int getOrder();

        public abstract String getTagsString();

        public abstract boolean isPinned();

        public abstract void setPinned(boolean pinned);
    }

    public abstract int getCount();

    public abstract Data getItem(int index);

    public abstract void removeItem(int position);

    public abstract void moveItem(int fromPosition, int toPosition);

    /**
     * Puts the last removed item back where it was and returns its position, or -1 when there is
     * nothing to restore.
     */
    public abstract int undoLastRemoval();
}
