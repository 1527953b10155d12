package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout records
 * it on its first draw; 0 until then.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
