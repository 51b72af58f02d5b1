/*
 * Serializable holder for a provider's contact details, hours, social links, logo name and count.
 * The constructor sets the main fields and starts every other text field as an empty string;
 * setters then overwrite fields one at a time. loadLogo turns the logo name into a bitmap and
 * falls back in steps to a bundled default.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalmero.parentupp.app.R;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;

public class ProviderInfo implements Serializable {

    private String name;

    private String address;

    private String phone;

    private String fax;

    private String hours;

    private String email;

    private String facebook;

    private String twitter;

    private String instagram;

    private String youtube;

    private String linkedin;

    private String pinterest;

    private String code;

    private String description;

    private String website;

    private String logoName;

    /**
     * Held as trimmed decimal text; the constructor and setCount convert the Integer, and getCount
     * parses it back, so 12 becomes "12" and then 12 again.
     */
    private String count;

    private String title = null;

    /**
     * count must not be null, because toString is called on it. Fields without a parameter start
     * as "" rather than null.
     */
    public ProviderInfo(String logoName, String title, String code, String description, String address, Integer count, String email, String phoneNumber, String website){
        this.logoName = logoName;
        this.title = title;
        this.code = code;
        this.description = description;
        this.address = address;
        this.website = website;
        this.count = count.toString().trim();
        this.email = email;
        this.phone = phoneNumber;
        this.hours = "";
        this.fax = "";
        this.name = "";
        this.instagram = "";
        this.facebook = "";
        this.youtube = "";
        this.linkedin = "";
        this.pinterest = "";
        this.twitter = "";
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getCode() {
        return code;
    }
    public String getDescription() {
        return description;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getPinterest() {
        return pinterest;
    }

    public String getName() {
        return name;
    }

    public String getFax() { return fax; }

    public String getPhone() {
        return phone;
    }

    public String getLogoName() {
        return logoName;
    }

    public String getWebsite() {
        return website;
    }

    public Integer getCount() {
        return Integer.parseInt(count);
    }

    public String getLinkedin() {
        return linkedin;
    }

    public String getAddress() {
        return address;
    }

    public String getHours() { return hours; }

    public String getEmail() {
        return email;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Replaces all six links at once, in the parameter order instagram, facebook, youtube,
     * linkedin, pinterest, twitter.
     */
    public void setSocialLinks(
            String instagram,
            String facebook,
            String youtube,
            String linkedin,
            String pinterest,
            String twitter
    ) {
        this.instagram = instagram;
        this.facebook = facebook;
        this.youtube = youtube;
        this.linkedin = linkedin;
        this.pinterest = pinterest;
        this.twitter = twitter;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setCount(Integer count) {
        this.count = count.toString().trim();
    }

    /**
     * First looks for the file "logo_" plus logoName, with no extension, in the app directory and
     * crops it to a circle. Next it tries the asset of that name with ".png", returned uncropped.
     * Last it returns the bundled header logo. For logoName "x", it checks logo_x, then
     * logo_x.png.
     */
    public Bitmap loadLogo(Context ctx){
        File logoFile = new File(AppUtils.getAppDirectory(), "logo_" + logoName);
        if(logoFile.exists()){
            return AppUtils.toCircleBitmap(
                    BitmapFactory.decodeFile(
                            logoFile.toString()
                    )
            );
        }else {
            String logoPath = "logo_"+logoName+".png";
            try (InputStream logoStream = ctx.getAssets().open(logoPath)) {
                Bitmap logo = BitmapFactory.decodeStream(logoStream);
                // decodeStream gives null for data it cannot decode; in that case the code falls
                // through to the default drawable.
                if(logo != null){
                    return logo;
                }
            } catch (Exception e) {
                // A missing or unreadable asset is logged, and the default drawable is returned
                // below.
                e.printStackTrace();
            }
            return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.crum_logo_for_header_en);
        }
    }
}
