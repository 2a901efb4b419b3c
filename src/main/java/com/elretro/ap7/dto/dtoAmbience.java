/*
 * Mutable record of an ambience entry: a numeric ID plus name, filename, image, type and owner
 * strings, read and replaced through plain getters and setters.
 */
package com.elretro.ap7.dto;

public class dtoAmbience {

    private int mnID;
    private String msName;
    private String msFilename;
    private String msImage;
    private String msType;
    private String msOwner;

    /**
     * The no-argument constructor starts every string field as empty, so the getters return ""
     * rather than null until a setter runs.
     */
    public dtoAmbience() {
        msImage = "";
        msType = "";
        msOwner = "";
        msFilename = "";
        msName = "";
    }

    public dtoAmbience(int pnID, String psName, String psFilename, String psImage, String psType, String psOwner) {
        mnID = pnID;
        msName = psName;
        msFilename = psFilename;
        msImage = psImage;
        msType = psType;
        msOwner = psOwner;

        // Only image and type are replaced with "" when null. Name, filename and owner keep
        // whatever was passed, including null.
        if (msImage == null)
            msImage = "";

        if (msType == null)
            msType = "";
    }

    public int getID() {
        return mnID;
    }

    public void setID(int pnID) {
        mnID = pnID;
    }

    public String getName() {
        return msName;
    }

    public void setName(String psName) {
        msName = psName;
    }

    public String getFilename() {
        return msFilename;
    }

    public void setFilename(String psFilename) {
        msFilename = psFilename;
    }

    public String getImage() {
        return msImage;
    }

    /**
     * Setters store their argument as-is, so a null passed here is not turned back into an empty
     * string.
     */
    public void setImage(String psImage) {
        msImage = psImage;
    }

    public String getType() {
        return msType;
    }

    public void setType(String psType) {
        msType = psType;
    }

    public String getOwner() {
        return msOwner;
    }

    public void setOwner(String psOwner) {
        msOwner = psOwner;
    }
}
