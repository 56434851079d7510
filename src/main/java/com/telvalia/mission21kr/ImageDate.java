/*
 * Plain holder for one image entry: a record id, a date and a file path, each a string that
 * ImageListParser fills and that is null until set.
 */
package com.telvalia.mission21kr;

public class ImageDate {
    private String RecID;
    private String imagedate;
    private String imagefile;

    public String getRecID() {
        return RecID;
    }

    public void setRecID(String RecID) {
        this.RecID = RecID;
    }

    public String getImagedate() {
        return imagedate;
    }

    public void setImagedate(String imagedate) {
        this.imagedate = imagedate;
    }

    public String getImagefile() {
        return imagefile;
    }

    public void setImagefile(String imagefile) {
        this.imagefile = imagefile;
    }



}
