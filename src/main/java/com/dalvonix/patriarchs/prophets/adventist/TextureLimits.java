package com.dalvonix.patriarchs.prophets.adventist;

/**
 * The largest bitmap sizes of a hardware-accelerated canvas, as MaxTextureSizeLinearLayout records them.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
