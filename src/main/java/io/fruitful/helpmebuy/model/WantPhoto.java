/*
 * Represents one image attached to a want, stored in the WantPhoto Parse class under the image,
 * imageName and wantId keys, plus a local URL string. The three-argument constructor fills all
 * three keys in one step. For Parcel transfer, the object id, local URL, name and want id are
 * written and read back in that order; the image file itself does not cross.
 */
package io.fruitful.helpmebuy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("WantPhoto")
public class WantPhoto extends ParseObject implements Parcelable {

    /**
     * Local-only URL string set by callers; it is never put into the ParseObject.
     */
    private String mUrlFile;

    public WantPhoto() {
    }

    public WantPhoto(String name, String wantId, ParseFile file){
        setImageName(name);
        setWantId(wantId);
        setParseFile(file);
    }

    public String getUrlFile() {
        return mUrlFile;
    }

    public void setUrlFile(String urlFile) {
        this.mUrlFile = urlFile;
    }

    public ParseFile getImage() {
        return getParseFile("image");
    }

    /**
     * Writes the image key that getImage reads.
     */
    public void setParseFile(ParseFile parseFile) {
        put("image",parseFile);
    }

    public String getImageName(){
        return getString("imageName");
    }

    public void setImageName(String imageName){
        put("imageName",imageName);
    }

    public String getWantId(){
        return getString("wantId");
    }

    public void setWantId(String wantId){
        put("wantId",wantId);
    }

    public static ParseQuery<WantPhoto> getQuery() {
        return ParseQuery.getQuery(WantPhoto.class);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match createFromParcel. The image ParseFile is not written, so a rebuilt
        // copy carries only mUrlFile to locate the picture.
        parcel.writeString(getObjectId());
        parcel.writeString(getUrlFile());
        parcel.writeString(getImageName());
        parcel.writeString(getWantId());
    }

    public static final Parcelable.Creator<WantPhoto> CREATOR = new Parcelable.Creator<WantPhoto>() {
        @Override
        public WantPhoto createFromParcel(Parcel source) {
            // A new instance is filled in the same order the values were written.
            WantPhoto category = new WantPhoto();
            category.setObjectId(source.readString());
            category.setUrlFile(source.readString());
            category.setImageName(source.readString());
            category.setWantId(source.readString());

            return category;
        }

        @Override
        public WantPhoto[] newArray(int size) {
            return new WantPhoto[size];
        }
    };


}
