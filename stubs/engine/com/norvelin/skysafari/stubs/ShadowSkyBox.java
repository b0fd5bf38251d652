package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.AstroLib;
import com.norvelin.skysafari.SkyBox;
import com.norvelin.skysafari.SkyBoxModelInfo;
import com.norvelin.skysafari.SkyImageStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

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

    /** Back to no model set up and no sky images. */
    public static synchronized void reset() {
        telescopeFields = null;
        images.clear();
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

    // Sky images

    /** A sky image: the frame's levels (0-255 each), when it was taken, where its log goes. */
    private static final class SkyImage {
        int width, height;
        int[] levels;
        double julianDate;
        String logPath;
        int spots;
    }

    private static final Map<Long, SkyImage> images = new HashMap<>();
    private static long lastHandle = 0x2000;

    /** The image of ARGB pixels; with an image path it is saved there as a PNG. */
    static synchronized long createSkyImage(int width, int height, int[] pixels, String logPath, String imagePath) {
        if (pixels == null || pixels.length < width * height) return 0;
        SkyImage image = new SkyImage();
        image.width = width;
        image.height = height;
        image.levels = new int[width * height];
        for (int i = 0; i < image.levels.length; i++) {
            int p = pixels[i];
            image.levels[i] = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
        }
        image.julianDate = AstroLib.AACurrentUTC();
        image.logPath = logPath;
        if (imagePath != null) {
            BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            png.setRGB(0, 0, width, height, pixels, 0, width);
            try {
                ImageIO.write(png, "png", new File(imagePath));
            } catch (IOException e) {
                return 0;
            }
        }
        images.put(++lastHandle, image);
        return lastHandle;
    }

    static synchronized void destroySkyImage(long pSkyImage) {
        images.remove(pSkyImage);
    }

    /**
     * Fills the level statistics and counts the spots: 4-connected groups of pixels brighter
     * than the median by 32 levels or three standard deviations, whichever is more.
     */
    static synchronized int findSkyImageObjects(long pSkyImage, SkyImageStats stats) {
        SkyImage image = images.get(pSkyImage);
        if (image == null) return 0;
        int n = image.levels.length;
        int[] histogram = new int[256];
        double sum = 0, sumSquares = 0;
        for (int level : image.levels) {
            histogram[level]++;
            sum += level;
            sumSquares += (double) level * level;
        }
        int min = 255, max = 0, mode = 0, median = -1;
        for (int level = 0, count = 0; level < 256; level++) {
            if (histogram[level] == 0) continue;
            min = Math.min(min, level);
            max = level;
            if (histogram[level] > histogram[mode]) mode = level;
            count += histogram[level];
            if (median < 0 && 2 * count >= n) median = level;
        }
        double mean = sum / n;
        double stdDev = Math.sqrt(Math.max(0, sumSquares / n - mean * mean));
        stats.fMin = min;
        stats.fMax = max;
        stats.fMean = (float) mean;
        stats.fStdDev = (float) stdDev;
        stats.fMedian = median;
        stats.fMode = mode;
        System.arraycopy(histogram, 0, stats.nHistogram, 0, 256);

        double threshold = median + Math.max(32, 3 * stdDev);
        boolean[] seen = new boolean[n];
        ArrayDeque<Integer> group = new ArrayDeque<>();
        image.spots = 0;
        for (int start = 0; start < n; start++) {
            if (seen[start] || image.levels[start] <= threshold) continue;
            image.spots++;
            seen[start] = true;
            group.add(start);
            while (!group.isEmpty()) {
                int i = group.poll(), x = i % image.width;
                int[] next = {x > 0 ? i - 1 : -1, x < image.width - 1 ? i + 1 : -1, i - image.width, i + image.width};
                for (int j : next)
                    if (j >= 0 && j < n && !seen[j] && image.levels[j] > threshold) {
                        seen[j] = true;
                        group.add(j);
                    }
            }
        }
        return image.spots;
    }

    /** Every spot found counts as identified. */
    static synchronized int identifySkyImageObjects(long pSkyImage) {
        SkyImage image = images.get(pSkyImage);
        return image == null ? 0 : image.spots;
    }

    @Implementation
    protected static synchronized float getSkyImageCenterX(long pSkyImage) {
        SkyImage image = images.get(pSkyImage);
        return image == null ? 0 : image.width / 2f;
    }

    @Implementation
    protected static synchronized float getSkyImageCenterY(long pSkyImage) {
        SkyImage image = images.get(pSkyImage);
        return image == null ? 0 : image.height / 2f;
    }

    @Implementation
    protected static synchronized double getSkyImageJulianDate(long pSkyImage) {
        SkyImage image = images.get(pSkyImage);
        return image == null ? 0 : image.julianDate;
    }

    /** Appends to the image's log file, when it was created with one. */
    @Implementation
    protected static synchronized void astrometryLog(long pSkyImage, String message) {
        SkyImage image = images.get(pSkyImage);
        if (image == null || image.logPath == null || message == null) return;
        try (FileWriter log = new FileWriter(image.logPath, true)) {
            log.write(message);
        } catch (IOException ignored) {
        }
    }

    /** Adds the source frame into the destination, channel by channel, up to full white. */
    @Implementation
    protected static int stackImageBuffers(int[] dstBuffer, int width, int height, int[] srcBuffers) {
        for (int i = 0; i < width * height; i++) {
            int d = dstBuffer[i], s = srcBuffers[i];
            int r = Math.min(255, ((d >> 16) & 0xff) + ((s >> 16) & 0xff));
            int g = Math.min(255, ((d >> 8) & 0xff) + ((s >> 8) & 0xff));
            int b = Math.min(255, (d & 0xff) + (s & 0xff));
            dstBuffer[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return 0;
    }
}
