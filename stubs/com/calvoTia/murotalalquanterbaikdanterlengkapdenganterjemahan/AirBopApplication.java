/*
 * Stand-in for the AirBop push service's Application base class, which no registry serves. It
 * registers for no push messages; the app's Application extends it as it would the real one.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.Application;

public class AirBopApplication extends Application {
}
