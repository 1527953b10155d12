package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** Singleton that AndromoApplication creates at start-up, after analytics and ads. */
final class LateInitializer {
    private LateInitializer() {
    }

    static final class Holder {
        static final LateInitializer INSTANCE = new LateInitializer();
    }
}
