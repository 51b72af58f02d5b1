package app.core;

/**
 * Represents a generic list item
 */
public interface ListItem {
    /**
     * Gets the view type of the item
     * @return One of the possible view types
     */
    int getViewType();
}
