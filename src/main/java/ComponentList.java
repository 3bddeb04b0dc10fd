/*
 * Keeps a fixed number of GridMenu slots, filled in first-empty order, and paints each occupied
 * slot in index order. Input is polled from the last slot when that menu is visible and focused,
 * otherwise from the first occupied slot. moveToEnd shifts a menu into the last slot, so it is
 * painted last and becomes the preferred input source.
 */
import javax.microedition.lcdui.Graphics;

final class ComponentList {
    GridMenu[] items;
    int        capacity;

    ComponentList(int size) {
        items  = new GridMenu[size];
        capacity = size;
    }

    /**
     * Takes the lowest empty slot; when every slot is taken the menu is not stored.
     */
    final void add(GridMenu menu) {
        int i = 0;
        while (i < capacity) {
            if (items[i] == null) {
                items[i] = menu;
                return;
            }
            i++;
        }
    }

    final void paint(Graphics graphics) {
        int i = 0;
        while (i < capacity) {
            if (items[i] != null) {
                items[i].paint(graphics);
            }
            i++;
        }
    }

    /**
     * Returns -1 only when no slot holds a menu.
     */
    final int getFirstId() {
        if (items[capacity - 1] != null && items[capacity - 1].visible && items[capacity - 1].focused) {
            int id = items[capacity - 1].pollInput();
            int i = 0;
            return id;
        }
        for (int i = 0; i < capacity; i++) {
            if (items[i] != null) {
                return items[i].pollInput();
            }
        }
        return -1;
    }

    /**
     * The menu is marked visible even when it is not in the list; in that case nothing else
     * changes. Otherwise the entries after it shift down one slot, e.g. [A,B,C] with B becomes
     * [A,C,B].
     */
    final void moveToEnd(GridMenu menu) {
        menu.visible = true;
        // The capacity check keeps the items[capacity - 1] lookup from using index -1.
        if (capacity == 0 || items[capacity - 1] == menu) {
            return;
        }
        for (int i = 0; i < capacity; i++) {
            if (items[i] == menu) {
                for (int j = i + 1; j < capacity; j++) {
                    items[j - 1] = items[j];
                }
                items[capacity - 1] = menu;
            }
        }
    }
}
