// Stand-in for Android Image Cropper CropImageView: the crop window shapes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum CropShape {
        RECTANGLE, OVAL
    }
}
