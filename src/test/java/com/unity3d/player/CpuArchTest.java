/*
 * Checks CpuArch.parseProcInfo on a cpuinfo file written for the test. Each line is split into a
 * key and a value at its first colon, both sides trimmed. Lines without a colon are skipped, a
 * repeated key keeps its last value, and a missing file gives an empty map.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CpuArch's parsing of /proc files; its MemTotal reaches the engine in EngineCallsTest. */
@RunWith(RobolectricTestRunner.class)
public class CpuArchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void splitsProcLinesAtTheFirstColon() throws Exception {
        File info = folder.newFile("cpuinfo");
        Files.write(info.toPath(), Arrays.asList(
                "Processor\t: ARMv7 rev 2", "Features : swp vfp neon", "model name : a: b",
                "no colon here", "CPU architecture: 6", "CPU architecture: 7"));
        // Six lines give four keys: "no colon here" is dropped, and the second "CPU architecture"
        // replaces the first. "model name : a: b" keeps "a: b" because only the first colon
        // splits.
        Map<?, ?> parsed = (Map<?, ?>) ApkFileTest.call(new CpuArch(), "parseProcInfo", info.getPath());
        assertEquals("ARMv7 rev 2", parsed.get("Processor"));
        assertEquals("a: b", parsed.get("model name"));
        assertEquals("7", parsed.get("CPU architecture"));
        assertEquals(4, parsed.size());

        // A path that does not exist yields an empty map rather than an exception.
        assertTrue(((Map<?, ?>) ApkFileTest.call(new CpuArch(), "parseProcInfo", folder.getRoot() + "/missing")).isEmpty());
    }
}
