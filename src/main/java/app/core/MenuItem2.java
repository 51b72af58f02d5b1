package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalmero.parentupp.app.R;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A school menu entry: its code, icon, title, the status codes it is allowed for, the school
 * role it needs, and the stock request sent for it.
 */
public class MenuItem2 implements Serializable {

    /**
     * description and handler are accepted by the constructor but never stored, so they have no
     * getter and are not serialized with the item.
     */
    private String code;

    private String iconName;

    private String title;

    private String allowedCodes;

    private String role;

    private String stockFile;

    private String requestFields;

    private String requestCode;

    public MenuItem2(String code, String iconName, String title, String description, String allowedCodes,
                     String role, String handler, String stockFile, String requestFields, String requestCode) {
        this.code = code;
        this.iconName = iconName;
        this.title = title;
        this.allowedCodes = allowedCodes;
        this.role = role;
        this.stockFile = stockFile;
        this.requestFields = requestFields;
        this.requestCode = requestCode;
    }

    /**
     * Returns the menu code; findMenuItem and the WEB check in getMenuItemsForSchool compare
     * against it ignoring case.
     */
    public String getType() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRoles() {
        return role;
    }

    public String getAllowedCodes() {
        return allowedCodes;
    }

    public String getRequestFields() {
        return requestFields;
    }

    /**
     * Loads the stock request file and names this menu's request code in it as "appStep".
     */
    public JSONObject createRequest(Context ctx) {
        JSONObject json = AppUtils.loadStockJson(ctx, stockFile);
        // A null stock result is returned as null. A failed put also returns null, so a returned
        // request always carries appStep.
        if (json != null) {
            try {
                json.put("appStep", requestCode);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return json;
    }

    public Bitmap loadIcon(Context ctx) {
        return BitmapFactory.decodeResource(ctx.getResources(), AppUtils.getIntConstant(iconName, R.drawable.class));
    }
}
