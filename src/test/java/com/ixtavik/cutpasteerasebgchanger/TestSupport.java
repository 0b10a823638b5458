package com.ixtavik.cutpasteerasebgchanger;

import static org.junit.Assert.fail;


import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** What several tests need: the stand-in server in-process, waiting on background work, the photos pack. */
public final class TestSupport {
    public static final File CONTENT = new File("stubs/server/content");

    private TestSupport() {
    }

    /** Starts stubs/server/StubServer (default package, so by reflection) on the app's port 8765. */
    public static AutoCloseable startServer() throws Exception {
        Object server = Class.forName("StubServer").getMethod("start", int.class, File.class).invoke(null, 8765, CONTENT);
        return () -> ((com.sun.net.httpserver.HttpServer) server).stop(0);
    }

    /** Runs the main looper until the condition holds: AsyncTasks and Glide work on real threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the real MediaStore.Images.Media.getBitmap decode the picked file (Robolectric's shadow gives a blank 100x100). */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
    }

    /**
     * External storage as on a device: a volume (getExternalMediaDirs) with the public Pictures folder in it.
     * The volume's name is new each time (a reused name keeps an earlier test's folder), and FileProvider's
     * cache of the roots it first read is emptied.
     */
    public static void useExternalStorage() throws ReflectiveOperationException {
        ShadowEnvironment.addExternalDir("sdcard" + System.nanoTime());
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Puts the stand-in server's photos pack where the download would unpack it (PhotoEditorUtils.photosDir). */
    public static void installPhotosPack() throws IOException {
        Path from = new File(CONTENT, "photos").toPath();
        Path to = PhotoEditorUtils.photosDir.toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        PhotoEditorUtils.setPhotoLoad(true);
    }
}
