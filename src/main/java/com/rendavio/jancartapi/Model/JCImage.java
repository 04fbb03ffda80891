package com.rendavio.jancartapi.Model;

public class JCImage {
    public enum JCImageType {
        kImageType_Unknown,
        kImageType_Thumbnail,
        kImageType_SmallImage,
        kImageType_Image,
    }
    /**
     * Stored as an int rather than the enum. It holds the JCImageType position.
     */
    public int imageType;   // JCImageType
    public String url;
    public String label;
    public int position;
    public int width;
    public int height;
}

// public image
/*
    entity_id
    label
    url
    position
    exclude

image_id
    size_type
    image_size_x
    image_size_y
    entity_id
    label
    url
    position
    exclude
    disabled
*/
