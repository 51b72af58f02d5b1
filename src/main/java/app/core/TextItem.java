package app.core;

/**
 * An item of type text
 */

public class TextItem implements ListItem {

    /**
     * The text of the item
     */
    public String text;
    public TextItem(String text){
        this.text = text;
    }

    @Override
    public int getViewType() {
        // View type 1 marks text rows; action items use 0 and field items use 3.
        return 1;
    }

    public String getText(){ return text; }
}
