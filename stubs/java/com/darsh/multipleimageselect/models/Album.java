package com.darsh.multipleimageselect.models;

/**
 * Stands in for darsh's MultipleImageSelect Album (served by no registry here): an album's name
 * and the path of its cover image.
 */
public class Album {
    public String name;
    public String cover;

    public Album(String name, String cover) {
        this.name = name;
        this.cover = cover;
    }
}
