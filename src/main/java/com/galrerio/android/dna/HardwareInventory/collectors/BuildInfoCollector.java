package com.galrerio.android.dna.HardwareInventory.collectors;

import android.os.Build;

import com.galrerio.android.dna.HardwareInventory.contracts.BuildInventory;
import com.galrerio.android.dna.util.FormatUtils;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Captures build related metadata such as firmware information and runtime
 * properties derived from {@link Build} and JVM system properties.
 */
public class BuildInfoCollector implements BuildInventory {

    private String manufacturer;
    private String release;
    private String buildTime;
    private String securityPatch;
    private String is64Bit;
    private String timeZone;
    private String language;
    private String versionName;

    public BuildInfoCollector() {

        manufacturer = Build.MANUFACTURER;

        String build = Build.ID;
        String type = Build.TYPE;
        String user = Build.USER;
        String code = String.valueOf(1);
        String incrementalVersionName = Build.VERSION.INCREMENTAL;
        String sdk = String.valueOf(Build.VERSION.SDK_INT);
        String host = Build.HOST;
        release = Build.VERSION.RELEASE;
        String bootloader = Build.BOOTLOADER;
        String deviceName = Build.DEVICE;
        String osName = Build.DISPLAY;


        // Build.TIME is already a long; the string round trip leaves the value unchanged.
        long timeStamp = Long.parseLong(String.valueOf(Build.TIME));
        buildTime = FormatUtils.formatTimestamp(timeStamp);


        // The values held only in local variables in this constructor are computed and then
        // dropped; only the fields reach the getters.
        String androidVersion = getOsVersion();
        String vmVersion = getVmVersion();
        String architecture = getArch();

        // SECURITY_PATCH exists only from API 23, so older devices report "".
        securityPatch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : "";

        is64Bit = getIs64Bit();
        timeZone = getGmtOffset();
        language = getLanguage();

        versionName = getVersionName();
    }


    /**
     * Maps the running SDK level to the corresponding version code name by
     * iterating over the {@link Build.VERSION_CODES} fields.
     *
     * @return first matching version code name, or the release
     */
    private String getVersionName() {
        // The loop returns the first field whose value equals SDK_INT. Several VERSION_CODES
        // constants, such as CUR_DEVELOPMENT, are not a release level.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String codeName = Build.VERSION.RELEASE;
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // The fields are static, so the Object argument is ignored; a non-int field throws
                // and is left at -1, which never matches.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                return fieldName;
            }


        }
        // getAndroidVersion adds the "Android " prefix.
        return codeName;

    }


    /**
     * Reports whether the {@code os.arch} property indicates a 64-bit architecture.
     */
    private String getIs64Bit() {
        // Any architecture name containing "64", such as "aarch64" or "x86_64", counts as 64-bit;
        // a null property throws.
        if (System.getProperty("os.arch").contains("64")) {
            return "True";
        }
        return "False";
    }


    /**
     * Returns the Dalvik/ART virtual machine version.
     */
    private String getVmVersion() {
        return System.getProperty("java.vm.version");
    }

    /**
     * Obtains the CPU architecture from the {@code os.arch} system property.
     */
    private String getArch() {
        return System.getProperty("os.arch");
    }

    /**
     * Returns the raw OS version reported by the system properties API.
     */
    private String getOsVersion() {
        return System.getProperty("os.version");
    }

    /**
     * Retrieves the locale specific language display name.
     */
    private String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getDisplayLanguage();
    }

    /**
     * Produces the current default time zone offset in GMT format.
     */
    private String getGmtOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is taken at the current instant, so it includes any daylight saving time in
        // force.
        int offset = timeZone.getOffset(GregorianCalendar.getInstance(timeZone).getTimeInMillis());
        // Example: -12600000 ms gives hours 3 and minutes 30, so "GMT-03:30". The abs calls keep
        // the sign out of the digits.
        String minutes = String.format("%02d:%02d", Math.abs(offset / (60 * 60000)), Math.abs((offset / 60000) % 60));
        return "GMT" + (offset >= 0 ? "+" : "-") + minutes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBuildTime() {
        return buildTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIs64() {
        return is64Bit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSecurityPatch() {
        return securityPatch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAndroidVersion() {
        return "Android " + versionName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRelease() {
        return release;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocale() {
        return language;
    }
}
