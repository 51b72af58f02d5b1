/*
 * Row of a provider's name, enabled flag, visibility flag and position. Only visibility can change
 * after construction. The flags are boxed Booleans, so they may hold null.
 */
package app.core;

public class ProviderRow {
    private String name;
    private Boolean enabled;
    private Boolean visible;
    private int position;

    public int getPosition() {
        return position;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getVisible() {
        return visible;
    }

    public String getName() {
        return name;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public ProviderRow(String name, Boolean enabled, Boolean visible, int position){
        this.name = name;
        this.enabled = enabled;
        this.visible = visible;
        this.position = position;
    }
}
