/*
 * Checks that Glide takes its setup from the app's manifest. ManifestParser must find exactly one
 * GlideModule, GlideConfiguration, and the Glide instance built for the application must report
 * PREFER_ARGB_8888 as its decode format.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    /** The manifest's GlideModule entry is GlideConfiguration, and Glide started from the app decodes to 32 bits. */
    @Test
    public void glideTakesTheManifestsModuleAndDecodesToArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());

        // getDecodeFormat is not public, so it is reached by reflection with setAccessible.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }
}
