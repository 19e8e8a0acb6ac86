// Stand-in for the absent event fabric: the card a user is shown with.
package com.alvitra.sdo.vcard;

/** Empty until the node configuration fills it: full name "", a photo with no type and no data. */
public class vCard {

    private final Photo photo = new Photo();

    private String fullName = "";

    public String getFullName() {
        return fullName;
    }

    /** Stand-in own. */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Photo getPhoto() {
        return photo;
    }

    public static class Photo {

        private String type;

        private String data;

        public String getType() {
            return type;
        }

        public String getData() {
            return data;
        }

        /** Stand-in own: the image's type (e.g. "PNG") and its base64 data. */
        public void set(String type, String data) {
            this.type = type;
            this.data = data;
        }
    }
}
