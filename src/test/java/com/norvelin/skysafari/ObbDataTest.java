package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Data files come out of the OBB zip (uncompressed entries) as descriptors of the OBB file itself,
 * limited to the entry's bytes, and folders list their files by bare name.
 */
@RunWith(RobolectricTestRunner.class)
public class ObbDataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsFilesOutOfTheObb() throws Exception {
        byte[] beach = "beach horizon".getBytes(StandardCharsets.UTF_8);
        byte[] hills = "hills horizon, a little longer".getBytes(StandardCharsets.UTF_8);
        byte[] deeper = "in a subfolder".getBytes(StandardCharsets.UTF_8);

        // The location looks for its OBB by the stub's file name in the folder it is given.
        File obbDir = tmp.newFolder("obb");
        File obb = new File(obbDir, SkySafariDataFileConfig.FILENAME_FOR_OBB_STUB[0]);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            putStored(zip, "SkyImages/Horizons/Beach.png", beach);
            putStored(zip, "SkyImages/Horizons/Hills.png", hills);
            putStored(zip, "SkyImages/Horizons/More/Deep.png", deeper);
        }

        SkySafariDataLocationObb location = new SkySafariDataLocationObb("main", obbDir);
        assertFalse(location.isDownloaded()); // not the size the config names
        // A complete download has the configured size; this small OBB stands for one.
        location.fileSize = (int) obb.length();
        location.initialize();
        assertTrue(location.isReady());

        assertArrayEquals(beach, read(location.openFdForAssetAtPath("SkyImages/Horizons/Beach.png")));
        assertArrayEquals(hills, read(location.openFdForAssetAtPath("SkyImages/Horizons/Hills.png")));
        assertNull(location.openFdForAssetAtPath("SkyImages/Horizons/Missing.png"));

        String[] names = location.listAssetsForDir("SkyImages/Horizons/");
        Arrays.sort(names);
        assertArrayEquals(new String[] {"Beach.png", "Hills.png"}, names);
    }

    private static void putStored(ZipOutputStream zip, String name, byte[] data) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** Reads the descriptor's bytes as the engine does: from its start offset, for its length. */
    private static byte[] read(AssetFileDescriptor fd) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate((int) fd.getLength());
        // The stream shares the descriptor; closing fd closes it.
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, fd.getStartOffset() + buffer.position()) < 0) {
                break;
            }
        }
        fd.close();
        return buffer.array();
    }
}
