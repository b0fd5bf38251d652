package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.SkyBox;
import com.norvelin.skysafari.SkyBoxModelInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the missing native SkyBox engine: its list of SkyBox telescope models (each with the
 * difficulty mask of the objects it is offered; bit 4 adds the NGC and IC lists) and the model the scope
 * was last set up with. It solves no sky images.
 */
@Implements(SkyBox.class)
public class ShadowSkyBox {

    private static final String[] MODELS = {"StarSense Explorer LT 80AZ", "StarSense Explorer DX 102AZ", "StarSense Explorer DX 130AZ"};
    private static final int[] MASKS = {1 | 2, 1 | 2, 1 | 2 | 4};

    /** The model SkyBox.setSkyBoxTelescopeFields was last given, or null. */
    public static String telescopeFields;

    /** Back to no model set up. */
    public static synchronized void reset() {
        telescopeFields = null;
    }

    @Implementation
    protected static int getNumSkyBoxModels() {
        return MODELS.length;
    }

    @Implementation
    protected static void getSkyBoxModelInfoAtIndex(int index, SkyBoxModelInfo modelInfo) {
        modelInfo.name = index >= 0 && index < MODELS.length ? MODELS[index] : null;
    }

    @Implementation
    protected static void getSkyBoxModelInfo(String name, SkyBoxModelInfo modelInfo) {
        modelInfo.name = indexOf(name) >= 0 ? name : null;
    }

    @Implementation
    protected static int getSkyBoxDifficultiesMaskForModel(String modelName) {
        int i = indexOf(modelName);
        return i >= 0 ? MASKS[i] : 1;
    }

    @Implementation
    protected static synchronized int setSkyBoxTelescopeFields(String skyBoxTelescopesData) {
        if (indexOf(skyBoxTelescopesData) < 0) return -1;
        telescopeFields = skyBoxTelescopesData;
        return 0;
    }

    private static int indexOf(String name) {
        for (int i = 0; i < MODELS.length; i++) if (MODELS[i].equals(name)) return i;
        return -1;
    }
}
