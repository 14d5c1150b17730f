/*
 * Exposes one entry of a zip archive as a positioned stream whose bytes are copied into native
 * memory. Open looks up the entry and opens its stream, Read moves bytes through a small Java
 * buffer to a native address via memcpy, Seek goes forward by skipping and backward by reopening
 * the entry, and Close releases the stream. Open must succeed before Read, Seek, Tell or Size, and
 * these methods all share the one current stream and the position m_pos.
 */
package com.unity3d.player;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ApkFile {
    private ZipFile m_apk;
    private InputStream m_stream;
    private ZipEntry m_entry;
    /**
     * Staging buffer of 4096 bytes; each Read round copies at most this many bytes before handing
     * them to memcpy.
     */
    private byte[] m_buffer;
    private String m_name;
    /**
     * Offset within the uncompressed entry of the next byte to be read; Read advances it and Seek
     * resets it.
     */
    private long m_pos;
    /**
     * Backward-seek statistics, updated only by Seek: the count, the total bytes rewound and the
     * largest single rewind.
     */
    private int seek_count = 0;
    private long seek_total = 0;
    private long seek_max = 0;

    ApkFile(ZipFile apk) {
        m_apk = apk;
        m_buffer = new byte[4 * 1024];
        m_pos = 0;
    }

    private boolean Open(String fileName) {
        try {
            m_entry = m_apk.getEntry(fileName);
            // A missing entry returns false and leaves the previous stream and name in place.
            if (m_entry == null) return false;
            m_stream = m_apk.getInputStream(m_entry);
        } catch (Exception ex) {
            Log.v(Integer.toHexString(hashCode()), "Open(" + fileName + ")>Error creating zip stream: " +
                    ex);
            return false;
        }
        m_name = fileName;
        return true;
    }

    private boolean Close() {
        try {
            m_stream.close();
        } catch (IOException ex) {
            Log.v(Integer.toHexString(hashCode()), "Close>Error closing stream: " + ex);
        }
        m_name = null;
        m_stream = null;
        m_buffer = null;
        System.gc();

        return true;
    }

    private int Read(int bufferAddress, int bufferSize) {
        int i;
        int read_size;
        int total_bytes_read = 0;

        // Loops until bufferSize bytes are copied, because one stream read may return fewer bytes
        // than asked; for example 10000 bytes takes at least three rounds of 4096, 4096 and 1808.
        for (i = bufferSize; i > 0; ) {
            read_size = m_buffer.length;
            if (i < read_size)
                read_size = i;

            try {
                read_size = m_stream.read(m_buffer, 0, read_size);
                // A negative count marks the end of the entry; the loop stops and the call returns
                // a short count.
                if (read_size < 0)
                    break;
                memcpy(m_buffer, bufferAddress + total_bytes_read, read_size);
                total_bytes_read += read_size;
                i -= read_size;
            } catch (Exception ex) {
                Log.v(Integer.toHexString(hashCode()), "Read>Error reading: " + ex);
                // On a read error the bytes already copied are still counted in m_pos and
                // returned.
                break;
            }
        }

        m_pos += total_bytes_read;
        return total_bytes_read;
    }

    private boolean Seek(long pos) {
        if (pos < m_pos) {
            // Seeking backwards: the stream has to be reopened and skipped forward from the start
            long seek_dist = m_pos-pos;
            // Store the size of the largest backward skip
            if (seek_dist > seek_max)
                seek_max = seek_dist;
            // Keep a count of each skip for reference
            seek_count++;
            // Store the total number of bytes skipped
            seek_total += seek_dist;

            // No warning when rewinding from exactly the end of the entry, which is the case of a
            // fully read file being read again.
            if (m_pos != Size())
                Log.v(m_name, "Performance warning! Reads are not linear! @ " +
                        m_pos + " -> Resetting stream and skipping " + pos + " bytes...");

            try {
                m_stream.close();
                m_stream = null;
                System.gc();
                // Zip entry streams cannot move backwards, so a fresh stream starts at offset 0
                // and the skip below covers the whole target position.
                m_stream = m_apk.getInputStream(m_entry);
            } catch (IOException ex) {
                Log.v(Integer.toHexString(hashCode()), "Seek>Error re-opening stream: " + ex);
                return false;
            }
            m_pos = 0;
        }
        try {
            // skip may move fewer bytes than asked, so the remaining distance is reduced until it
            // reaches zero; a target equal to m_pos skips nothing.
            for (long skip_size = pos - m_pos; skip_size != 0;)
                skip_size -= m_stream.skip(skip_size);
        } catch (Exception ex) {
            Log.v(Integer.toHexString(hashCode()), "Seek>Error skipping " + (pos - m_pos) + " bytes: " + ex);
            return false;
        }

        // Update m_pos
        m_pos = pos;

        return true;
    }

    private long Tell() {
        return m_pos;
    }

    private long Size() {
        // Uncompressed size of the opened entry as recorded in the zip, or -1 if the archive does
        // not record it.
        return m_entry.getSize();
    }

    /**
     * Looks up an entry without opening it; returns -1 when the name is absent or the lookup
     * throws.
     */
    private static long Size(ZipFile apk, String fileName) {
        long l;

        try {
            ZipEntry entry = apk.getEntry(fileName);
            l = entry == null ? -1 : entry.getSize();
        } catch (Exception ex) {
            Log.v(Integer.toHexString(apk.hashCode()), "Size(" + fileName + ")>Error fetching zip entry: " + ex);
            l = -1;
        }

        return l;
    }

    private native void memcpy(byte[] buffer, int address, int size);
}
