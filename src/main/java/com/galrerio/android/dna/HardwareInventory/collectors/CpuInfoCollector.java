package com.galrerio.android.dna.HardwareInventory.collectors;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galrerio.android.dna.HardwareInventory.contracts.CpuInventory;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.FormatUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Collects CPU related inventory attributes. The implementation inspects
 * {@code /proc/cpuinfo} style metadata and Android {@link android.os.Build}
 * values to expose canonical CPU properties.
 */
public class CpuInfoCollector implements CpuInventory {

    /**
     * Shared across all callers once created; the first Context passed in is the one kept for the
     * life of the process.
     */
    private static CpuInfoCollector instance;
    private Context context;
    private String maxFrequency;
    private Map<String, String> cpuInfo;
    private String abi;


    private CpuInfoCollector(Context context) {
        this.context = context;
        // The frequency is read once here and cached, so later calls to getCpuFrequency never see
        // a changed value.
        this.maxFrequency = readMaxFrequency();

        // Every later lookup in this class reads from this map, so it must be filled before the
        // getters below run.
        cpuInfo = FormatUtils.readProcInfo("cpuinfo");

        // The return values of these four calls are discarded; only their side effects, such as
        // running the grep command, take place.
        readCpuModel();
        getOsArch();
        getCpuRevision();
        getFeatures();

        // Filled from AppPreferences rather than from Build, so getCpuAbi returns whatever that
        // call returns.
        abi = AppPreferences.getDefaultSerialNumber();

    }

    /**
     * Obtains a singleton instance of {@link CpuInfoCollector} for the provided {@link Context}.
     *
     * @param context application context used for resource access
     * @return shared {@link CpuInfoCollector} instance
     */
    public static CpuInfoCollector getInstance(Context context) {
        // Two threads calling at once can each see null and build separate instances, since there
        // is no locking.
        if (instance == null) {
            instance = new CpuInfoCollector(context);
        }
        return instance;
    }

    /**
     * Converts the frequency reported in kHz to MHz represented as a string.
     */
    private String toMhz(int khz) {
        // Example: 1900000 kHz gives "1900.0"; the fallback value -1 gives "-0.001".
        return String.valueOf(khz * 0.001);
    }


    /**
     * Provides the operating system architecture string as reported by the JVM.
     *
     * @return architecture identifier (e.g. "aarch64")
     */
    private String getOsArch() {
        return System.getProperty("os.arch");
    }

    /**
     * Reads the CPU model by running a command. Falls back to the
     * hardware string if the command yields no data.
     *
     * @return detailed CPU model description
     */
    private String readCpuModel() {
        try {
            // grep reads the file itself, so no shell is needed for a pipe.
            String[] command = {"grep", "-E", "model[[:space:]]*:", "/proc/cpuinfo"};
            Process process = Runtime.getRuntime().exec(command);

            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            char[] buf = new char[4096];

            StringBuilder result = new StringBuilder();
            while (true) {
                int len = br.read(buf);
                // A read of -1 means end of stream; 0 cannot occur for a non-empty buffer, so it
                // is treated the same way.
                if (len <= 0) break;

                result.append(buf, 0, len);
            }

            br.close();
            // Waits only after stdout is drained, so the process cannot block on a full output
            // pipe.
            process.waitFor();
            // An empty result, including a failed command, falls back to Build.HARDWARE.
            if (result.toString().isEmpty())
                return getHardware();
            else
                return result.toString();
        } catch (IOException | InterruptedException e) {
            // An I/O failure or interrupt escapes the constructor as an unchecked exception, so
            // getInstance fails too.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the CPU feature flags summary from {@code /proc/cpuinfo}.
     */
    private String getFeatures() {
        return cpuInfo.get("Features");
    }

    /**
     * Returns the CPU revision identifier.
     */
    private String getCpuRevision() {
        return cpuInfo.get("CPU revision");
    }

    /**
     * Reads the maximum CPU frequency from the cpufreq driver metadata. The
     * value is converted to MHz and returned as a string.
     */
    private String readMaxFrequency() {
        // Stays -1 when the file is missing or holds no parsable number, so callers get "-0.001
        // MHz".
        int frequency = -1;
        File file;
        BufferedReader bufferedReader;
        String value;

        try {
            file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            bufferedReader = new BufferedReader(new FileReader(file));
            // When the file has several lines, the last parsable one wins.
            while ((value = bufferedReader.readLine()) != null) {
                try {
                    frequency = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    Log.e(context.getPackageName(), e.toString());
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
            Log.e(context.getPackageName(), e.toString());
        }
        return toMhz(frequency) + " MHz";
    }

    /**
     * Returns the hardware string defined by the Android framework.
     */
    private String getHardware() {
        return Build.HARDWARE;
    }

    /**
     * Provides the cached maximum CPU frequency.
     *
     * @return formatted maximum frequency string
     */
    @Override
    public String getCpuFrequency() {
        return maxFrequency;
    }

    /**
     * Provides the ABI value.
     *
     * @return value from {@link AppPreferences#getDefaultSerialNumber()}
     */
    @Override
    public String getCpuAbi() {
        return abi;
    }
}
