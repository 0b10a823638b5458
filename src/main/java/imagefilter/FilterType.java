/*
 * Constants are declared in display order, so ordinal() gives each effect's position in the list.
 */
package imagefilter;

/**
 * The effects offered on the editor's effect list, in the order it shows them.
 */
public enum FilterType {
    NONE,
    AUTO_FIX,
    BLACK_WHITE,
    BRIGHTNESS,
    CONTRAST,
    CROSS_PROCESS,
    FILL_LIGHT,
    GRAIN,
    GRAY_SCALE,
    SATURATE,
    SEPIA,
    SHARPEN,
    TEMPERATURE
}
