/*
 * Builds an ExifInterface over an image stream so its Exif tags can be read; read failures
 * propagate as IOException.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifHelper {

    public static ExifInterface readExif(InputStream inputStream) throws IOException {

        return new ExifInterface(inputStream);

    }

}
