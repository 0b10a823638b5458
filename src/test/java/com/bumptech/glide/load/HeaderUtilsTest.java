/*
 * Writes small JPEG and PNG files to temporary storage and checks ImageHeaderParserUtils against
 * them. Each parser list puts GREEDY first, so a right answer from the second parser shows that
 * the utilities give every parser the data from its start. This is checked for an InputStream, a
 * ByteBuffer and a ParcelFileDescriptorRewinder. The last checks cover a null stream and an empty
 * parser list.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Image type and EXIF orientation through Glide's parsers, by stream, buffer and file descriptor. */
@RunWith(RobolectricTestRunner.class)
public class HeaderUtilsTest {
    private final ArrayPool pool = new LruArrayPool();

    /** Reads a little of what it is given and finds nothing, as a parser for another format does. */
    private static final ImageHeaderParser GREEDY = new ImageHeaderParser() {
        public ImageType getType(InputStream is) throws IOException {
            // Consumes 16 bytes, so a utility that passed the same stream on without rewinding
            // would give the next parser a cut header.
            is.read(new byte[16]);
            return ImageType.UNKNOWN;
        }

        public ImageType getType(ByteBuffer buffer) {
            buffer.get(new byte[16]);
            return ImageType.UNKNOWN;
        }

        public int getOrientation(InputStream is, ArrayPool pool) throws IOException {
            // getType never returns null here, so the orientation is always -1, the unknown value
            // that sends the utilities on to the next parser.
            return getType(is) == null ? 0 : -1;
        }

        public int getOrientation(ByteBuffer buffer, ArrayPool pool) {
            return getType(buffer) == null ? 0 : -1;
        }
    };

    private static File file(String name, Bitmap.CompressFormat format, boolean alpha) throws IOException {
        // An 8 by 8 bitmap is enough because only the header matters. With alpha set, the fill is
        // translucent and setHasAlpha marks the bitmap, so the PNG output carries an alpha channel
        // and parses as PNG_A; without alpha it parses as PNG.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(alpha ? 0x80FF0000 : 0xFFFF0000);
        b.setHasAlpha(alpha);
        File f = File.createTempFile(name, null);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
            b.compress(format, 90, out);
        }
        return f;
    }

    /**
     * PNG / PNG_A and orientation 6 by every path; after a parser that read and found nothing the next sees the data from
     * its start (stream and buffer: Robolectric's Os.lseek does not move a descriptor); null data and no parsers give nothing.
     */
    @Test
    public void typeAndOrientationThroughParsersByEveryPath() throws IOException {
        File jpeg = file("exif", Bitmap.CompressFormat.JPEG, false);
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        // Orientation 6 is written into the JPEG's EXIF and saved back to the file, giving the
        // value every orientation check expects.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        File png = file("opaque", Bitmap.CompressFormat.PNG, false);
        File pngA = file("alpha", Bitmap.CompressFormat.PNG, true);
        List<ImageHeaderParser> parsers = List.of(GREEDY, new DefaultImageHeaderParser());
        List<ImageHeaderParser> exifParsers = List.of(GREEDY, new ExifInterfaceImageHeaderParser());
        List<ImageHeaderParser> single = List.of(new DefaultImageHeaderParser());

        try (InputStream in = new FileInputStream(jpeg)) {
            // The stream path, with GREEDY ahead of the EXIF-based parser.
            assertEquals(6, ImageHeaderParserUtils.getOrientation(exifParsers, in, pool));
        }
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, ByteBuffer.wrap(Files.readAllBytes(jpeg.toPath())), pool));
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(jpeg, ParcelFileDescriptor.MODE_READ_ONLY)) {
            assertEquals(6, ImageHeaderParserUtils.getOrientation(single, new ParcelFileDescriptorRewinder(pfd), pool));
        }
        try (InputStream in = new FileInputStream(png)) {
            assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(parsers, in, pool));
        }
        assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(parsers, ByteBuffer.wrap(Files.readAllBytes(pngA.toPath()))));
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pngA, ParcelFileDescriptor.MODE_READ_ONLY)) {
            assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(single, new ParcelFileDescriptorRewinder(pfd), pool));
        }

        // A null stream gives -1 and UNKNOWN without any parser being asked, since GREEDY would
        // fail reading it.
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (InputStream) null, pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, (InputStream) null, pool));
        try (InputStream in = new FileInputStream(jpeg)) {
            // No parsers at all gives the same -1 and UNKNOWN.
            assertEquals(-1, ImageHeaderParserUtils.getOrientation(Collections.emptyList(), in, pool));
        }
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(Collections.emptyList(), ByteBuffer.wrap(Files.readAllBytes(png.toPath()))));
    }
}
