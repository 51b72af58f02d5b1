/*
 * Parcelable and serializable provider record with a summary, an extra field and a note, besides
 * the contact fields. writeToParcel and the private Parcel constructor carry the same eleven
 * strings in the same order; CREATOR uses that constructor to rebuild instances. The Bitmap passed
 * to the public constructor is not stored.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalmero.parentupp.app.R;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;

public class ProviderInfoParcel implements android.os.Parcelable, Serializable {

    private String summary;

    private String name;

    private String address;

    private String phone;

    private String code;

    private String description;

    private String extra;

    private String website;

    private String logoName;

    /**
     * Held as trimmed text and parsed by getCount, so the value read back from a parcel is parsed
     * again as well.
     */
    private String count;

    private String note;

    public String getSummary() { return summary; }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Looks for "<logoName>_<name>.jpg" in the root of external storage; for logoName "a" and name
     * "b" that is a_b.jpg. Returns "" when the file exists, or else the localized warning text.
     */
    public String getLogoWarning(Context ctx) {
        File logoFile = new File(Environment.getExternalStorageDirectory(), logoName + "_" + name + ".jpg");
        if (logoFile.exists())
            return "";
        else
            return ctx.getResources().getString(R.string.provider_logo_warning);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike ProviderInfo, an empty logoName goes straight to the default drawable; a null
     * logoName throws on length().
     */
    public Bitmap loadLogo(Context ctx){

        if (logoName.length() > 0) {
            File logoFile = new File(AppUtils.getAppDirectory(), "logo_" + logoName);
            if (logoFile.exists()) {
                return AppUtils.toCircleBitmap(
                        BitmapFactory.decodeFile(
                                logoFile.toString()
                        )
                );
            } else {
                String logoPath = "logo_" + logoName + ".png";
                try (InputStream logoStream = ctx.getAssets().open(logoPath)) {
                    Bitmap logo = BitmapFactory.decodeStream(logoStream);
                    if (logo != null) {
                        return logo;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure to open the asset also gives the default drawable.
                    return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.crum_logo_for_header_en);
                }
                return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.crum_logo_for_header_en);
            }
        }
        // default logo
        return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.crum_logo_for_header_en);

    }

    public String getCode() {
        return code;
    }

    public String getPhone() {
        return phone;
    }

    public String getLogoName() {
        return logoName;
    }

    public String getWebsite() {
        return website;
    }

    public ProviderInfoParcel(Bitmap logo, String name, String phone, String address, String description, String code,
                        String logoName, String website, Integer count, String summary){
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.description = description;
        this.code = code;
        this.logoName = logoName;
        this.website = website;
        // count must not be null, because toString is called on it.
        this.count = count.toString().trim();
        this.extra = "";
        this.note = "";
        this.summary = summary;

    }

    public Integer getCount() {
        return Integer.parseInt(count);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLogo(Bitmap logo) {

    }
    public void setCode(String code) {
        this.code = code;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
    public void setCount(Integer count) {
        this.count = count.toString().trim();
    }

    /**
     * Android calls this to rebuild instances from a Parcel through the private constructor, and
     * to make typed arrays.
     */
    public static final Parcelable.Creator<ProviderInfoParcel> CREATOR = new Parcelable.Creator<ProviderInfoParcel>() {
        public ProviderInfoParcel createFromParcel(Parcel in) {
            return new ProviderInfoParcel(in);
        }

        public ProviderInfoParcel[] newArray(int size) {
            return new ProviderInfoParcel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the read order in the Parcel constructor, or fields come
        // back swapped.
        out.writeString(name);
        out.writeString(phone);
        out.writeString(address);
        out.writeString(description);
        out.writeString(code);
        out.writeString(logoName);
        out.writeString(website);
        out.writeString(count);
        out.writeString(extra);
        out.writeString(note);
        out.writeString(summary);
    }

    /**
     * Reads the strings in the order writeToParcel wrote them.
     */
    private ProviderInfoParcel(Parcel in) {
        name = in.readString();
        phone = in.readString();
        address = in.readString();
        description = in.readString();
        code = in.readString();
        logoName = in.readString();
        website = in.readString();
        count = in.readString();
        extra = in.readString();
        note = in.readString();
        summary = in.readString();
    }

}
