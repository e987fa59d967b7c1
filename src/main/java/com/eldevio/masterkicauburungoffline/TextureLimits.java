package com.eldevio.masterkicauburungoffline;

/**
 * The hardware canvas bitmap limits that {@link MaxTextureSizeLinearLayout} records on its first draw.
 */
final class TextureLimits {
    /**
     * Static, shared across the process, and 0 until the first draw records them.
     */
    static int maxWidth;
    static int maxHeight;
}
