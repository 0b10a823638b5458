/*
 * Holds one erase step: a name, a flag saying a snapshot file exists, and a matrix, path and
 * paint. Callers fill these in place, since the getters return the final objects themselves and no
 * setter replaces them.
 */
package model;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One undo/redo entry of the erase screen. A step saved to file is restored from the snapshot
 * step/IMG_<name>.png; otherwise its path is replayed with its paint under its matrix.
 */
public class EraseStep {
    private String name;
    /**
     * False by default, so a new step is replayed from its path until it is marked as saved.
     */
    private boolean savedToFile;
    private final Matrix matrix = new Matrix();
    private final Path path = new Path();
    private final Paint paint = new Paint();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSavedToFile() {
        return savedToFile;
    }

    public void setSavedToFile(boolean savedToFile) {
        this.savedToFile = savedToFile;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }
}
