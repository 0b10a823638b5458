/*
 * Finds an image's orientation or type by offering the same bytes to each parser in a list until
 * one gives an answer. Each public method turns one kind of source (a descriptor rewinder, an
 * InputStream or a ByteBuffer) into a small callback that lets one parser read and then puts the
 * source back at its start. getOrientationInternal and getTypeInternal own the loop and know
 * nothing about the source. The source is the only state the parsers share, so every callback
 * restores it in a finally block before the next parser runs.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

/**
 * Utility methods for {@link ImageHeaderParser}s.
 */
public abstract class ImageHeaderParserUtils {

  /**
   * Reads orientation from a file descriptor. Each parser gets a new stream over the rewound
   * descriptor, and the descriptor is rewound again afterwards so later parsers and callers start
   * from the beginning.
   */
  public static int getOrientation(
      List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool)
      throws IOException {
    // No rewind is done before the loop; each attempt rewinds the descriptor itself, so wherever
    // the caller left it does not matter.
    return getOrientationInternal(
        parsers,
        new OrientationReader() {
          @Override
          public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
            // Stays null if construction throws, so the finally block skips the close-up step.
            RecyclableBufferedInputStream is = null;
            // A new buffered stream is built for every parser, so no parser sees bytes that
            // another one buffered.
            try {
              is =
                  new RecyclableBufferedInputStream(
                      new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              // The parser's answer is handed back only after the finally block has released the
              // wrapper and rewound the descriptor.
              return parser.getOrientation(is, byteArrayPool);
            } finally {
              if (is != null) {
                is.release();
              }
              // This second rewind runs after every attempt, even one that threw, so the caller
              // also gets the descriptor back at its start once the search ends.
              rewinder.rewindAndGet();
            }
          }
        });
  }

  /**
   * Returns the orientation, if any, extracted from the given {@link java.io.InputStream}.
   *
   * @param parsers A non-null list of {@link com.bumptech.glide.load.ImageHeaderParser}s to allow to attempt to
   *     to parse the orientation.
   * @param is The {@link InputStream} containing the image data.
   * @param byteArrayPool A non-null {@link ArrayPool} to use to wrap the stream
   *     to avoid triggerring frequent IO reads in
   *     {@link ImageHeaderParser#getOrientation(InputStream, ArrayPool)}.
   * @return -1 if no parser finds an orientation, otherwise the orientation found.
   * @throws IOException Streams are inconsistent.
   */
  public static int getOrientation(
      List<ImageHeaderParser> parsers,
      InputStream is,
      final ArrayPool byteArrayPool)
      throws IOException {
    // A null stream yields -1 without consulting any parser.
    if (is == null) {
      // -1 is also the value for "no parser found anything", so a caller cannot tell a null stream
      // from an image without orientation.
      return -1;
    }

    // Every parser must see the same bytes, which needs mark/reset; a stream without mark support
    // is wrapped first.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    // Read limit of 5242880 bytes (5 MiB). A parser that reads past it can make reset() throw an
    // IOException.
    is.mark(5242880);
    // The anonymous class may only capture effectively final locals, and is may have been
    // reassigned by the wrap above, hence this final copy.
    final InputStream markedStream = is;

    return getOrientationInternal(
        parsers,
        new OrientationReader() {
          @Override
          public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
            try {
              // Every parser gets this one stream, the wrapper if one was made, never a fresh one.
              return parser.getOrientation(markedStream, byteArrayPool);
            } finally {
              // Reset in finally so the next parser starts at the mark whether this one found
              // nothing or threw.
              markedStream.reset();
            }
          }
        });
  }

  /**
   * Returns the orientation, if any, extracted from the given {@link ByteBuffer}.
   *
   * @param parsers A non-null list of {@link com.bumptech.glide.load.ImageHeaderParser}s to allow to attempt to
   *     to parse the orientation.
   * @param byteBuffer The {@link ByteBuffer} containing the image data.
   * @param byteArrayPool A non-null {@link ArrayPool} passed to each parser.

   * @return -1 if no parser finds an orientation, otherwise the orientation found.
   * @throws IOException Streams are inconsistent.
   */
  public static int getOrientation(
          List<ImageHeaderParser> parsers,
          final ByteBuffer byteBuffer,
          final ArrayPool byteArrayPool) throws IOException {

    // As in the stream variant, a null buffer yields -1 without consulting any parser.
    if (byteBuffer == null ) {
      return -1;
    }

    return getOrientationInternal(
            parsers,
            new OrientationReader() {
              @Override
              public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
                try {
                  // All parsers share this one buffer object and no duplicate is made here, so the
                  // rewind below is what gives each parser a fresh start.
                  return parser.getOrientation(byteBuffer, byteArrayPool);
                } finally {
                  // Runs after every attempt, including one that throws, before the next parser
                  // sees the buffer.
                  com.bumptech.glide.util.ByteBufferUtil.rewind(byteBuffer);
                }
              }
            });
  }

  /**
   * Parsers are tried in list order and the first result other than -1 wins. An empty list gives
   * -1; an exception from any parser ends the search.
   */
  private static int getOrientationInternal(
      List<ImageHeaderParser> parsers, OrientationReader callback) throws IOException {
    // The size is read once, so the list must not change during the search. Example: parsers A, B,
    // C where A answers -1 and B answers 6: 6 is returned and C is never called.
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      int result = callback.getOrientationAndRewind(parser);
      // Any other value, 0 included, ends the search; only -1 means try the next parser.
      if (result != -1) {
        return result;
      }
    }
    // Reached when the list is empty or every parser answered -1.
    return -1;
  }

  /**
   * Same rewind-per-parser scheme as the orientation variant, but for the image type.
   */
  public static ImageHeaderParser.ImageType getType(
      List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool)
      throws IOException {
    return getTypeInternal(
        parsers,
        new TypeReader() {
          @Override
          public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
            RecyclableBufferedInputStream is = null;
            try {
              is =
                  new RecyclableBufferedInputStream(
                      new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              // Unlike getOrientation, getType takes no pool, though the wrapper above is still
              // built with one.
              return parser.getType(is);
            } finally {
              if (is != null) {
                is.release();
              }
              rewinder.rewindAndGet();
            }
          }
        });
  }

  /**
   * Returns the type of the image type extracted from the given {@link InputStream}.
   *
   * @param parsers A non-null list of {@link com.bumptech.glide.load.ImageHeaderParser}s to allow to attempt to
   *     to parse the image type.
   * @param is The {@link InputStream} containing the image data.
   * @param byteArrayPool A non-null {@link ArrayPool} to use to wrap the stream
   *     to avoid triggerring frequent IO reads in
   *     {@link ImageHeaderParser#getType(InputStream)}.
   * @return A non-null {@link com.bumptech.glide.load.ImageHeaderParser.ImageType}.
   * @throws IOException Streams are inconsistent.
   */
  public static ImageHeaderParser.ImageType getType(
      List<ImageHeaderParser> parsers,
      InputStream is,
      final ArrayPool byteArrayPool)
      throws IOException {

    // A null stream gives UNKNOWN, not an exception.
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    // Same wrapping as the orientation variant, since the reset below needs mark support.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    is.mark(5242880);
    final InputStream markedStream = is;
    return getTypeInternal(
        parsers,
        new TypeReader() {
          @Override
          public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getType(markedStream);
            } finally {
              markedStream.reset();
            }
          }
        });
  }

  /**
   * Returns the type of the image type extracted from the given {@link ByteBuffer}.
   *
   * @param parsers A non-null list of {@link com.bumptech.glide.load.ImageHeaderParser}s to allow to attempt to
   *     to parse the image type.
   * @param byteBuffer The {@link ByteBuffer} containing the image data.
   * @return A non-null {@link com.bumptech.glide.load.ImageHeaderParser.ImageType}.
   * @throws IOException Streams are inconsistent.
   */
  public static ImageHeaderParser.ImageType getType(
          List<ImageHeaderParser> parsers,
          final ByteBuffer byteBuffer) throws IOException {
    // This variant takes no pool at all; the buffer is handed to each parser as it is.
    if (byteBuffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    return getTypeInternal(
            parsers,
            new TypeReader() {
              @Override
              public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
                try {
                  return parser.getType(byteBuffer);
                } finally {
                  com.bumptech.glide.util.ByteBufferUtil.rewind(byteBuffer);
                }
              }
            });
  }

  /**
   * Same first-match rule as getOrientationInternal(), with UNKNOWN as the "not found" value.
   */
  private static ImageHeaderParser.ImageType getTypeInternal(
      List<ImageHeaderParser> parsers, TypeReader callback) throws IOException {
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      ImageHeaderParser.ImageType result = callback.getTypeAndRewind(parser);
      // Enum constants are single instances, so comparing by reference is exact.
      if (result != ImageHeaderParser.ImageType.UNKNOWN) {
        return result;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }

  /**
   * Callbacks let the three input sources share one search loop per result type.
   */
  private interface OrientationReader {
    /**
     * Each implementation here restores its source in a finally block, so the loop can call the
     * next parser even after the previous one found nothing.
     */
    int getOrientationAndRewind(ImageHeaderParser parser) throws IOException;
  }

  /**
   * Same contract as OrientationReader, with UNKNOWN playing the part of -1.
   */
  private interface TypeReader {
    ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException;
  }
}
