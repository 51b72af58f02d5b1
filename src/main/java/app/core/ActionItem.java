package app.core;

import android.view.View;

import org.json.JSONObject;

/**
 * Represents an action data item
 */
public class ActionItem implements ListItem {

    /**
     * Stores the details of this action
     */
    public JSONObject json;

    /**
     * The view of this item
     */
    private View view;

    /**
     * The name of this action
     */
    private String name;

    /**
     * The description of this action
     */
    private String description;

    /**
     * The subtitle of this action
     */
    public String subtitle;

    /**
     * The footer of this action
     */
    public String footer;

    public ActionItem(String name, String description){
        this.name = name;
        this.description = description;
        view = null;
        json = null;
        subtitle = "";
        footer = "";
    }

    @Override
    public int getViewType() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public ActionItem(String name, String description, String subtitle, String footer) {
        this.subtitle = subtitle;
        this.footer = footer;
        this.name = name;
        this.description = description;
        view = null;
        json = null;
    }
}
