package com.galrerio.android.dna.HardwareInventory.collectors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.galrerio.android.dna.HardwareInventory.contracts.SystemInfoProvider;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.FormatUtils;

import java.io.File;
import java.util.Map;
import java.util.Objects;

/**
 * Gathers a broad collection of system characteristics from the Android
 * platform including disk usage, build metadata and display capabilities.
 */
public class SystemInfoCollector implements SystemInfoProvider {

    private WindowManager windowManager;
    private Context context;
    private Map<String, String> memInfo;

    private String model;
    private String hardware;
    private String tags;
    private String hasTouchscreen;
    private String serialNumber;
    private String dataPath;
    private String dataFreeSpace;
    private String dataTotalSpace;
    private String externalPath;
    private String externalFreeSpace;
    private String externalTotalSpace;
    private String memTotal;
    private String resolution;
    private String refreshRate;

    /**
     * Instantiates the collector with required Android references.
     *
     * @param context       application context for service access
     * @param windowManager window manager used for display metrics
     */
    public SystemInfoCollector(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;

        memInfo = FormatUtils.readProcInfo("meminfo");

        model = Build.MODEL;
        String boardName = Build.BOARD;
        String fingerPrint = Build.FINGERPRINT;
        String brand = Build.BRAND;
        hardware = Build.HARDWARE;
        String product = Build.PRODUCT;
        tags = Build.TAGS;

        // Only resolution, refresh rate, memory total, storage and the touch flag are kept in
        // fields; the other results are discarded.
        getScreenSize();
        resolution = getResolution();
        refreshRate = readRefreshRate();
        getDensity();

        memTotal = getMemTotal();
        getMemAvailable();

        dataFreeSpace = getDataFreeSpace();
        externalFreeSpace = getExternalFreeSpace();
        dataTotalSpace = getDataTotalSpace();
        externalTotalSpace = getExternalTotalSpace();
        dataPath = getDataPath();
        externalPath = getExternalPath();

        serialNumber = getStoredSerialNumber();
        hasTouchscreen = hasTouchscreen();

        getDisplayName();
    }

    /**
     * Returns the pixel density string in DPI.
     */
    private String getDensity() {
        // Several values computed in the constructor below have their results discarded.
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        return String.valueOf(metrics.densityDpi) + "dpi";
    }

    /**
     * Calculates the physical screen diagonal in inches.
     */
    private String getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        double density = metrics.densityDpi;
        // Width and height in inches come from the pixel counts divided by densityDpi. Example:
        // 1080x1920 at 480 dpi gives 2.25 and 4.0, a diagonal of about 4.59.
        double x = Math.pow(screenWidth / density, 2);
        double y = Math.pow(screenHeight / density, 2);
        double screenInches = Math.sqrt(x + y);

        return String.valueOf(screenInches);
    }

    /**
     * Delegates to {@link AppPreferences} for the stored serial number.
     */
    private String getStoredSerialNumber() {
        return AppPreferences.getSerialNumber();
    }

    /**
     * Reports free external storage in megabytes.
     */
    private String getExternalFreeSpace() {
        // Bytes are divided twice by 1024 with integer division, so the result is whole megabytes
        // rounded down.
        return String.valueOf(Environment.getExternalStorageDirectory().getFreeSpace() / 1024 / 1024);
    }

    /**
     * Reports free internal storage in megabytes.
     */
    private String getDataFreeSpace() {
        return String.valueOf(Environment.getDataDirectory().getFreeSpace() / 1024 / 1024);
    }

    /**
     * Determines whether the device reports a touchscreen capability.
     */
    private String hasTouchscreen() {
        // Encoded as "1" or "0" rather than a boolean, to match the other string fields.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            return "1";
        }
        return "0";
    }

    /**
     * Extracts the available memory metric from {@code /proc/meminfo}.
     */
    private String getMemAvailable() {
        // Kernels that lack a MemAvailable line yield null here, and convertToMegabytes receives
        // that null.
        return FormatUtils.convertToMegabytes(memInfo.get("MemAvailable"));
    }

    /**
     * Provides the name of the default display.
     */
    private String getDisplayName() {
        Display display = windowManager.getDefaultDisplay();
        return display.getName();
    }

    /**
     * Reports the total external storage capacity.
     */
    private String getExternalTotalSpace() {
        return String.valueOf(Environment.getExternalStorageDirectory().getTotalSpace() / 1024 / 1024);
    }

    /**
     * Returns the filesystem path for external storage.
     */
    private String getExternalPath() {
        File path = Environment.getExternalStorageDirectory();
        return path.getAbsolutePath();
    }

    /**
     * Reports the total capacity of the internal data partition.
     */
    private String getDataTotalSpace() {
        return String.valueOf(Environment.getDataDirectory().getTotalSpace() / 1024 / 1024);
    }

    /**
     * Returns the filesystem path for the internal data partition.
     */
    private String getDataPath() {
        File path = Environment.getDataDirectory();
        return path.getAbsolutePath();
    }

    /**
     * Provides the total RAM capacity extracted from {@code /proc/meminfo}.
     */
    private String getMemTotal() {
        return FormatUtils.convertToMegabytes(memInfo.get("MemTotal"));
    }


    /**
     * Retrieves the refresh rate of the default display from the window service.
     */
    private String readRefreshRate() {
        // Looks up a new WindowManager from the application context rather than using the injected
        // one, and fails fast with a NullPointerException if the service is absent.
        return String.valueOf(((WindowManager) Objects.requireNonNull(context.getApplicationContext()
                        .getSystemService(Context.WINDOW_SERVICE)))
                .getDefaultDisplay()
                .getRefreshRate());
    }

    /**
     * Computes the display resolution as a formatted string.
     */
    private String getResolution() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes system decorations, so this can exceed the metrics width and height
        // used for the screen size.
        display.getRealSize(size);
        int width = size.x;
        int height = size.y;

        return width + " x " + height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRefreshRate() {
        return refreshRate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDataTotal() {
        return dataTotalSpace;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTouchscreen() {
        return hasTouchscreen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExternalTotal() {
        return externalTotalSpace;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getModel() {
        return model;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMemoryTotal() {
        return memTotal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayResolution() {
        return resolution;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExternalDir() {
        return externalPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExternalFree() {
        return externalFreeSpace;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHardware() {
        return hardware;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTags() {
        return tags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDataFree() {
        return dataFreeSpace;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDataDir() {
        return dataPath;
    }
}
