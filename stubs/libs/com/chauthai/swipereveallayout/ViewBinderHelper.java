/*
 * Stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which no package
 * registry serves: written for this app from its callers.
 */
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the open or closed state of SwipeRevealLayouts by item id while a RecyclerView reuses
 * them, and can keep at most one item open.
 */
public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    /** Ties the layout to the item id and shows the state last left for that id. */
    public void bind(SwipeRevealLayout layout, String id) {
        // A reused layout no longer shows the item it was bound to before.
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.setSwipeListener(opened -> {
            openStates.put(id, opened);
            if (opened && openOnlyOne) {
                closeOthers(id);
            }
        });
        Boolean opened = openStates.get(id);
        if (opened != null && opened) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    /** Closes the item's layout (animated if it is shown) and remembers it closed. */
    public void closeLayout(String id) {
        openStates.put(id, false);
        SwipeRevealLayout layout = layouts.get(id);
        if (layout != null && layout.isOpened()) {
            layout.close(true);
        }
    }

    private void closeOthers(String id) {
        Iterator<Map.Entry<String, Boolean>> states = openStates.entrySet().iterator();
        while (states.hasNext()) {
            Map.Entry<String, Boolean> state = states.next();
            if (!state.getKey().equals(id) && state.getValue()) {
                state.setValue(false);
                SwipeRevealLayout layout = layouts.get(state.getKey());
                if (layout != null) {
                    layout.close(true);
                }
            }
        }
    }
}
