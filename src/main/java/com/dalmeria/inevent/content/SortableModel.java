package com.dalmeria.inevent.content;

/**
 * Base of the models shown together on a timeline (lectures and meetings); the natural order is by
 * getDate(), oldest first.
 */
public abstract class SortableModel extends AbstractModel implements Comparable<SortableModel> {

    /**
     * The moment the model starts, in Unix seconds.
     */
    public abstract long getDate();

    @Override
    public int compareTo(SortableModel another) {
        return Long.compare(getDate(), another.getDate());
    }
}
