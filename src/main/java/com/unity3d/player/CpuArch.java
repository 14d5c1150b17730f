/*
 * Gathers device hardware facts once, in the constructor, by parsing /proc/cpuinfo and
 * /proc/meminfo into key/value maps. The CPU architecture number and the feature list become bit
 * flags, the processor name is kept as text, and total memory is kept in kilobytes. The getters
 * only return these stored values.
 */
package com.unity3d.player;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

class CpuArch {
    /**
     * Bitwise OR of the ANDROID_CPU_ARM_FEATURE_* flags found; stays 0 if cpuinfo is unreadable or
     * lacks the keys.
     */
    private int m_cpuFeatures = 0;
    private String m_cpuType;
    private int m_totalMemoryKB = 0;

    //
    // ARM CPU families
    //
    public static final int ANDROID_CPU_ARM_FEATURE_ARMv5  = 0x0001;
    public static final int ANDROID_CPU_ARM_FEATURE_ARMv6  = 0x0002;
    public static final int ANDROID_CPU_ARM_FEATURE_ARMv7  = 0x0004;
    public static final int ANDROID_CPU_ARM_FEATURE_VFPv3  = 0x0008;
    public static final int ANDROID_CPU_ARM_FEATURE_NEON   = 0x0010;
    public static final int ANDROID_CPU_ARM_FEATURE_VFP    = 0x0020;

    public final int GetCpuFeatures() {
        return m_cpuFeatures;
    }

    public final String GetCpuType() {
        return m_cpuType;
    }

    public final int GetTotalMemory() {
        // meminfo reports kilobytes, so this returns whole megabytes, rounded down: 2048000 KB
        // gives 2000.
        return m_totalMemoryKB / 1024;
    }

    CpuArch() {
        String cpu_arch, cpu_feat;
        Map<Object, String> cpuinfo = parseProcInfo("/proc/cpuinfo");

        // Discover CPU info:
        cpu_arch = cpuinfo.get("CPU architecture");
        cpu_feat = cpuinfo.get("Features");

        if (cpu_arch != null) {
            int index = 0, strlen = cpu_arch.length();
            while (index < strlen && Character.isDigit(cpu_arch.charAt(index)) ) ++index;

            String integerPrefix = cpu_arch.substring(0, index);
            // Architecture strings without a leading number carry no version to compare
            if (!integerPrefix.isEmpty()) {
                // A version also sets every lower family: "7" yields ARMv7|ARMv6|ARMv5 = 0x0007,
                // and "6" yields 0x0003.
                if (Integer.decode(integerPrefix) >= 7)
                    m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_ARMv7;
                if (Integer.decode(integerPrefix) >= 6)
                    m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_ARMv6;
                if (Integer.decode(integerPrefix) >= 5)
                    m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_ARMv5;
            }
        }

        if (cpu_feat != null) {
            if (cpu_feat.contains("vfpv3"))
                m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_VFPv3;
            if (cpu_feat.contains("neon"))
                m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_NEON;
            // This is a substring test, so a list holding "vfpv3" sets VFP as well; "vfp neon
            // vfpv3" gives 0x0008|0x0010|0x0020 = 0x0038.
            if (cpu_feat.contains("vfp"))
                m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_VFP;
        }

        // Null when cpuinfo has no "Processor" line.
        m_cpuType = cpuinfo.get("Processor");

        // Discover amount of memory, as reported in KB
        m_totalMemoryKB = decodeInteger(parseProcInfo("/proc/meminfo").get("MemTotal"));
    }

    private Map<Object, String> parseProcInfo(String fileName) {
        Map<Object,String> info = new HashMap<Object, String>();

        try (FileReader fr = new FileReader(fileName);
             LineNumberReader lnr = new LineNumberReader(fr, 8192)) {

            String str = lnr.readLine();
            while (str != null) {
                // Splits at the first colon only, so values that contain colons stay whole; lines
                // without a colon are dropped.
                int splitPos = str.indexOf(':');
                if (splitPos >= 0) {
                    String key = str.substring(0,splitPos).trim();
                    String value = str.substring(splitPos+1).trim();
                    // A repeated key overwrites the earlier one, so on a multi-core cpuinfo the
                    // value from the last block wins.
                    info.put(key,value);
                }

                str = lnr.readLine();
            }
        } catch (FileNotFoundException ex) {
            Log.e("FileNotFoundException", ex.toString());
        } catch (IOException ex) {
            Log.e("IOException", ex.toString());
        }

        // On a missing or unreadable file the map holds whatever was read so far, possibly
        // nothing.
        return info;
    }

    /**
     * Parses the leading run of digits and ignores a trailing unit: "2048000 kB" becomes 2048000.
     */
    private int decodeInteger(String value) {
        int index = 0, strlen = value.length();
        while (index < strlen && Character.isDigit(value.charAt(index)) ) ++index;
        String integerPrefix = value.substring(0, index);
        return Integer.decode(integerPrefix);
    }
}
