/*
 * Tests ApkFile the way the engine uses it. Before each test, a temporary APK is written with one
 * stored 10000-byte entry, and ApkFile's methods are invoked by name through reflection. Reads are
 * checked in two ways: against the memcpy calls that ShadowUnityPlayerActivity records as strings,
 * and against the bytes that land in its memory array at the given offsets.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowUnityPlayerActivity;

/** ApkFile as the engine reaches it: JNI ignores access, so does reflection here. */
@RunWith(RobolectricTestRunner.class)
public class ApkFileTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 10000 bytes is more than two 4096-byte chunks, so a full read needs two whole copies and one
     * partial copy.
     */
    private final byte[] data = new byte[10000];
    private ZipFile apk;

    /**
     * Returns the first declared method whose name and argument count match; parameter types are
     * never compared, so two overloads with the same arity would be ambiguous. Passing a Class as
     * owner is how static methods are called, because invoke ignores the receiver for them. Only
     * methods declared on that exact type are searched, not inherited ones.
     */
    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Before
    public void writeApk() throws Exception {
        ShadowUnityPlayerActivity.reset();
        // The byte pattern (i * 31 + 7, truncated to a byte) varies from byte to byte, so data
        // copied from the wrong position would fail the array comparisons.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31 + 7);
        File file = folder.newFile("game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry entry = new ZipEntry("assets/bin/data");
            CRC32 crc = new CRC32();
            crc.update(data);
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws a ZipException.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
        }
        apk = new ZipFile(file);
    }

    @Test
    public void readsAnEntryIntoTheEnginesMemory() throws Exception {
        assertEquals(10000L, call(ApkFile.class, "Size", apk, "assets/bin/data"));
        ApkFile file = new ApkFile(apk);
        assertEquals(true, call(file, "Open", "assets/bin/data"));
        assertEquals(10000L, call(file, "Size"));

        // A read of 10000 bytes into engine offset 100 is copied in 4096-byte chunks: 4096 at 100,
        // 4096 at 4196, then the remaining 10000 - 8192 = 1808 at 8292. The return value is the
        // total number of bytes copied.
        assertEquals(10000, call(file, "Read", 100, 10000));
        assertEquals(Arrays.asList("memcpy(100, 4096)", "memcpy(4196, 4096)", "memcpy(8292, 1808)"),
                ShadowUnityPlayerActivity.calls);
        assertArrayEquals(data, Arrays.copyOfRange(ShadowUnityPlayerActivity.memory, 100, 10100));
        assertEquals(10000L, call(file, "Tell"));
        assertEquals(true, call(file, "Close"));
    }

    @Test
    public void backwardSeekReopensAndShortReadStopsAtTheEnd() throws Exception {
        ApkFile file = new ApkFile(apk);
        call(file, "Open", "assets/bin/data");
        // Reads 6000 bytes, seeks forward to 9000, then seeks back to 2000; the next read must
        // still start exactly at 2000.
        call(file, "Read", 0, 6000);
        assertEquals(true, call(file, "Seek", 9000L));
        assertEquals(true, call(file, "Seek", 2000L));
        assertEquals(2000L, call(file, "Tell"));

        assertEquals(4096, call(file, "Read", 20000, 4096));
        assertArrayEquals(Arrays.copyOfRange(data, 2000, 6096),
                Arrays.copyOfRange(ShadowUnityPlayerActivity.memory, 20000, 24096));
        call(file, "Seek", 9000L);
        // From position 9000 only 1000 bytes remain, so asking for 4096 returns 1000 and leaves
        // Tell at the entry size.
        assertEquals(1000, call(file, "Read", 30000, 4096));
        assertArrayEquals(Arrays.copyOfRange(data, 9000, 10000),
                Arrays.copyOfRange(ShadowUnityPlayerActivity.memory, 30000, 31000));
        assertEquals(10000L, call(file, "Tell"));
    }

    @Test
    public void missingEntryIsNotOpened() throws Exception {
        // For an unknown entry, Open answers false and the static Size answers -1.
        assertEquals(false, call(new ApkFile(apk), "Open", "assets/none"));
        assertEquals(-1L, call(ApkFile.class, "Size", apk, "assets/none"));
    }
}
