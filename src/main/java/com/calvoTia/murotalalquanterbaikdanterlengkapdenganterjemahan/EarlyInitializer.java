package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** Singleton that AndromoApplication creates at start-up, before analytics and ads. */
final class EarlyInitializer {
    private EarlyInitializer() {
    }

    static final class Holder {
        static final EarlyInitializer INSTANCE = new EarlyInitializer();
    }
}
