// Stand-in for the absent event fabric: the card a user is shown with.
package com.alvitra.sdo.vcard;

/** Empty at first: full name "", a photo with no type and no data. */
public class vCard {

    private volatile String fullName = "";

    private final Photo photo = new Photo();

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName == null ? "" : fullName;
    }

    public Photo getPhoto() {
        return photo;
    }

    public static class Photo {

        public String getType() {
            return null;
        }

        public String getData() {
            return null;
        }
    }
}
