package com.torrotia.ui;

import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pools detached views per cell type and prefers the view that was last used for the same id.
 */
public class CellRecycler {

    private static class CellType {
        ArrayList<View> unassociatedViews = new ArrayList<View>();
        Map<Long, View> mapIdOntoView = new HashMap<Long, View>();
        public void addCell(long id, View c) {
            // An id of -1 has no stable identity. A second view for an id already held goes to the
            // shared list, so the first view stays matched to that id.
            if (id == -1 || mapIdOntoView.containsKey(id)) {
                unassociatedViews.add(c);
            } else {
                mapIdOntoView.put(id, c);
            }
        }
        /**
         * Lookup order is the exact id, then any unassociated view, then a view held for another
         * id. Every view returned leaves the pool. Null is returned only when the pool is empty.
         */
        public View getViewFor(long id) {
            View t = mapIdOntoView.remove(id);
            if (t == null) {
                if (!unassociatedViews.isEmpty()) {
                    // Take the last element so that the ArrayList does not have to shift its contents
                    t = unassociatedViews.remove(unassociatedViews.size()-1); // Removed so that no other id can use this cell
                } else if (t == null && !mapIdOntoView.isEmpty()) {
                    // Someone has requested something that we do not have, give them an arbitrary one that we have.
                    long toExtract = mapIdOntoView.keySet().iterator().next();
                    t = mapIdOntoView.remove(toExtract);
                }
            }
            return t;
        }
    }

    private final SparseArray<CellType> mCellPool = new SparseArray<CellType>();

    /**
     * The pool for a cell type is created the first time a view of that type is recycled.
     */
    public void recycle(int cellType, long id, View c) {
        CellType pool = mCellPool.get(cellType);
        if (pool == null) {
            pool = new CellType();
            mCellPool.put(cellType, pool);
        }
        pool.addCell(id, c);
    }

    /**
     * Null when this type was never recycled or its pool has been drained.
     */
    public View getViewFor(int cellType, long id) {
        View res = null;
        CellType pool = mCellPool.get(cellType);
        if (pool != null) {
            res = pool.getViewFor(id);
        }
        return res;
    }
}
