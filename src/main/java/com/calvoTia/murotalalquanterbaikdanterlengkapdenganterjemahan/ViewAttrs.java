package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** The custom views' attribute sets, in the order aapt gives them in R.styleable. */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
