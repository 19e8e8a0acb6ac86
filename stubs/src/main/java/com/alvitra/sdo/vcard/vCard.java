// Stand-in for the absent event fabric: the card a user is shown with.
package com.alvitra.sdo.vcard;

/** Empty: full name "", a photo with no type and no data. */
public class vCard {

    private final Photo photo = new Photo();

    public String getFullName() {
        return "";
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
