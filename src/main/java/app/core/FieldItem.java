package app.core;

import android.view.View;

import org.json.JSONObject;

/**
 * A labelled value row of view type 3. It is built directly or from a JSON object, and row and
 * column locate it in its source array.
 */
public class FieldItem implements ListItem {
    /**
     * Name of the label
     */
    public final String labelName;
    /**
     * The value associated to this item
     */
    public final String value;
    /**
     * The view of this item
     */
    public final View view;
    /**
     * The prototype of this item
     */
    public String prototype;
    /**
     * The height of the cell
     */
    public long cellHeight;
    /**
     * The json source of this item
     */
    public JSONObject source;
    /**
     * Extra parameters for this item
     */
    public JSONObject extra;
    /**
     * Whether this item can be deleted
     */
    public Boolean deletable;
    /**
     * Deletion details holding the next step, if any
     */
    public JSONObject nextStep;
    /**
     * Row of the array where this data item is stored
     */
    public int row;
    /**
     * Column of the array where this data item is stored
     */
    public int column;
    @Override
    public int getViewType() {
        return 3;
    }

    public String getPrototype() {
        return prototype;
    }

    public FieldItem(String labelName, String value) {
        this.labelName = labelName;
        this.value = value;
        this.view = null;
        this.prototype = "";
        this.cellHeight = 0;
        this.source = null;
        this.extra = null;
        // Every constructor path sets deletable, so it is never null after construction.
        this.deletable = false;
        this.nextStep = null;
    }

    /**
     * Creates a new field item
     * @param values Parameters for this item
     * @param extra Extra parameters
     * @param row Row of the array where this item is stored
     * @param column Column of the array where this item is stored
     */
    public FieldItem(JSONObject values, JSONObject extra, int row, int column) {
        this.source = values;
        // extracts data
        if (values != null) {
            // The value key is "Value" with a capital V, since keys are case-sensitive. A missing
            // label or value gives null.
            labelName = values.optString("labelName", null);
            value = values.optString("Value", null);
            prototype = values.optString("prototype", "");
            cellHeight = values.optLong("cellHeight", 0);
            try {
                // When "canBeDeleted" is an object, the item counts as deletable only with a
                // non-blank nextStep, e.g. {"nextStep":"confirm"} gives true and keeps that object
                // as nextStep.
                JSONObject deletion = values.optJSONObject("canBeDeleted");
                if (deletion != null) {
                    String nextStepName = deletion.optString("nextStep", "");
                    if(nextStepName.trim().length() > 0) {
                        deletable = true;
                        nextStep = deletion;
                    } else {
                        deletable = false;
                        nextStep = null;
                    }
                } else {
                    nextStep = null;
                    deletable = false;
                }
            } catch (Exception ex) {
                nextStep = null;
                deletable = false;
            }
            // Otherwise "canBeDeleted" is read as a number: 1 or more means deletable. A missing,
            // object or non-numeric value gives -1 and therefore false.
            if (nextStep == null) {
                try {
                    deletable = values.optInt("canBeDeleted", -1) >= 1;
                } catch (Exception ex) {
                    deletable = false;
                }
            }
        } else {
            // With no JSON, label and value stay null and everything else gets the same defaults
            // as the two-argument constructor.
            labelName = null;
            value = null;
            prototype = "";
            cellHeight = 0;
            deletable = false;
            nextStep = null;
        }
        this.view = null;
        this.extra = extra;
        this.row = row;
        this.column = column;
    }
}
