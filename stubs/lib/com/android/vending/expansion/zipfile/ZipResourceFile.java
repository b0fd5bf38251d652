package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;

/**
 * Stands in for the APK Expansion Zip Library's ZipResourceFile (not served here). It reads the
 * central directory of an OBB zip and hands out file descriptors for its STORED entries, the way
 * AssetManager.openFd does for uncompressed assets.
 */
public class ZipResourceFile {

    private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
    private static final int LOCAL_HEADER_LENGTH = 30;
    private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;
    private static final int CENTRAL_HEADER_LENGTH = 46;
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int END_LENGTH = 22;
    private static final int MAX_COMMENT_LENGTH = 0xffff;

    /** One file in the zip, as its central directory describes it. */
    public static final class ZipEntryRO {
        /** The entry's full path inside the zip, e.g. "SkyImages/Horizons/Beach.png". */
        public final String mFileName;
        final File mZipFile;
        final int mMethod;
        final long mCompressedLength;
        final long mLocalHeaderOffset;

        ZipEntryRO(File zipFile, String fileName, int method, long compressedLength, long localHeaderOffset) {
            mZipFile = zipFile;
            mFileName = fileName;
            mMethod = method;
            mCompressedLength = compressedLength;
            mLocalHeaderOffset = localHeaderOffset;
        }

        /** Where the entry's data starts: its local header's length follows from its own name and extra lengths. */
        long getDataOffset() throws IOException {
            try (RandomAccessFile raf = new RandomAccessFile(mZipFile, "r")) {
                ByteBuffer header = readAt(raf, mLocalHeaderOffset, LOCAL_HEADER_LENGTH);
                if (header.getInt(0) != LOCAL_HEADER_SIGNATURE) {
                    throw new IOException("bad local header for " + mFileName);
                }
                int nameLength = header.getShort(26) & 0xffff;
                int extraLength = header.getShort(28) & 0xffff;
                return mLocalHeaderOffset + LOCAL_HEADER_LENGTH + nameLength + extraLength;
            }
        }
    }

    private final File zipFile;
    /** File entries by full path, in central directory order. */
    private final LinkedHashMap<String, ZipEntryRO> entries = new LinkedHashMap<String, ZipEntryRO>();

    public ZipResourceFile(String zipFileName) throws IOException {
        zipFile = new File(zipFileName);
        try (RandomAccessFile raf = new RandomAccessFile(zipFile, "r")) {
            readCentralDirectory(raf);
        }
    }

    private void readCentralDirectory(RandomAccessFile raf) throws IOException {
        long fileLength = raf.length();
        if (fileLength < END_LENGTH) {
            throw new IOException("not a zip file: " + zipFile);
        }

        // The end record sits at the very end, followed only by an optional comment.
        int tailLength = (int) Math.min(fileLength, END_LENGTH + MAX_COMMENT_LENGTH);
        ByteBuffer tail = readAt(raf, fileLength - tailLength, tailLength);
        int endPos = -1;
        for (int i = tailLength - END_LENGTH; i >= 0; i--) {
            if (tail.getInt(i) == END_SIGNATURE) {
                endPos = i;
                break;
            }
        }
        if (endPos < 0) {
            throw new IOException("no end of central directory in " + zipFile);
        }

        int entryCount = tail.getShort(endPos + 10) & 0xffff;
        long directorySize = tail.getInt(endPos + 12) & 0xffffffffL;
        long directoryOffset = tail.getInt(endPos + 16) & 0xffffffffL;

        ByteBuffer directory = readAt(raf, directoryOffset, (int) directorySize);
        int pos = 0;
        for (int i = 0; i < entryCount; i++) {
            if (directory.getInt(pos) != CENTRAL_HEADER_SIGNATURE) {
                throw new IOException("bad central directory in " + zipFile);
            }
            int method = directory.getShort(pos + 10) & 0xffff;
            long compressedLength = directory.getInt(pos + 20) & 0xffffffffL;
            int nameLength = directory.getShort(pos + 28) & 0xffff;
            int extraLength = directory.getShort(pos + 30) & 0xffff;
            int commentLength = directory.getShort(pos + 32) & 0xffff;
            long localHeaderOffset = directory.getInt(pos + 42) & 0xffffffffL;

            byte[] nameBytes = new byte[nameLength];
            directory.position(pos + CENTRAL_HEADER_LENGTH);
            directory.get(nameBytes);
            String name = new String(nameBytes, "UTF-8");

            // Folders have entries of their own in some zips; only files are kept.
            if (!name.endsWith("/")) {
                entries.put(name, new ZipEntryRO(zipFile, name, method, compressedLength, localHeaderOffset));
            }
            pos += CENTRAL_HEADER_LENGTH + nameLength + extraLength + commentLength;
        }
    }

    private static ByteBuffer readAt(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns the files directly in the given folder (like AssetManager.list, whose stand-in this
     * is for the OBB), not those in its subfolders. "SkyImages/Horizons" and "SkyImages/Horizons/"
     * mean the same folder.
     */
    public ZipEntryRO[] getEntriesAt(String path) {
        String prefix = path;
        if (prefix.length() > 0 && !prefix.endsWith("/")) {
            prefix += "/";
        }

        ArrayList<ZipEntryRO> found = new ArrayList<ZipEntryRO>();
        for (ZipEntryRO entry : entries.values()) {
            String name = entry.mFileName;
            if (name.startsWith(prefix) && name.indexOf('/', prefix.length()) < 0) {
                found.add(entry);
            }
        }
        return found.toArray(new ZipEntryRO[0]);
    }

    /**
     * Opens the zip file itself, limited to the entry's bytes. Returns null when the entry does not
     * exist or is compressed (only STORED data can be read in place).
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        ZipEntryRO entry = entries.get(assetPath);
        if (entry == null || entry.mMethod != ZipEntry.STORED) {
            return null;
        }

        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.mCompressedLength);
    }
}
