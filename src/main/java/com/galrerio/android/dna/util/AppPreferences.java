/*
 * Stores the app's UI flags, browser settings, server connection details and device identity as
 * key-value pairs, using paired static setters and getters. Values live in two separate stores.
 * One is the default shared preferences of the application context. The other is a private file
 * named by the R.string.shared_prefs_initialisation resource. A key written to one store is never
 * seen by a getter that reads the other. Each call looks up its store again from
 * App.applicationContext, so that context must be set before any method here runs. Setters use
 * commit, which writes before it returns, and getters return a fixed fallback when the key is
 * absent.
 */
package com.galrerio.android.dna.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;

/**
 * Holds no fields, so the backing stores are the only shared state: a value written by one
 * component is read back by any other that uses the same accessor.
 */
public class AppPreferences {

    /**
     * Writes to the default store; commit finishes the write on the calling thread, so a call from
     * the main thread does the disk write there too.
     */
    public static void setChatDialogVisible(boolean chatDialogVisible){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("ChatDialogVisible", chatDialogVisible);
        prefsEdit.commit();
    }

    /**
     * Returns false until the flag has been written at least once.
     */
    public static boolean isChatDialogVisible(){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("ChatDialogVisible", false);
    }

    /**
     * Same store and write pattern as setChatDialogVisible, under its own key.
     */
    public static void setPageContainerVisible(boolean pageContainerVisible){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("PageContainerVisible", pageContainerVisible);
        prefsEdit.commit();
    }

    /**
     * Returns false when the key has never been written.
     */
    public static boolean isPageContainerVisible(){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("PageContainerVisible", false);
    }

    /**
     * The key name differs from the method name, so any other code reading this flag directly must
     * use "IsDialogDisplayed".
     */
    public static void setDialogDisplayed(boolean dialogDisplayed){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("IsDialogDisplayed", dialogDisplayed);
        prefsEdit.commit();
    }

    /**
     * Unlike most flags here this one falls back to true, so a fresh install reports the dialog as
     * already displayed until false is written.
     */
    public static boolean isDialogDisplayed(){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("IsDialogDisplayed", true);
    }

    /**
     * This method and setUserNameFromAccount write the same "userName" key.
     */
    public static void setUserName(String name){
        Context context = App.applicationContext;
        // Opens the private named store, not the default one, so this value is separate from
        // anything PreferenceManager returns.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        // Android treats putString with a null value as removing the key, so setUserName(null)
        // makes getUserName fall back to its default name.
        prefs.edit().putString("userName", name).commit();
    }

    /**
     * Keeps the part of an account name before the first "@". For example "abc@def" stores "abc",
     * and a name with no "@" is stored whole. A null accountName throws NullPointerException at
     * the split.
     */
    public static void setUserNameFromAccount(String accountName){
        // String.split drops trailing empty strings, so "@" or "@@" yields an empty array, while
        // "" yields one empty element and stores an empty name.
        String[] accountNameSplit = accountName.split("@");
        String nameToSet = "Android DNA Agent";
        // The length check is what routes the empty-array case to the fixed default name instead
        // of throwing ArrayIndexOutOfBoundsException.
        if((accountNameSplit.length > 0) && (accountNameSplit[0] != null)) {
            nameToSet = accountNameSplit[0];
        }
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        prefs.edit().putString("userName", nameToSet).commit();
    }

    /**
     * The fallback is the same fixed name that setUserNameFromAccount uses, so callers cannot tell
     * a never-set name from one that fell back on an empty array.
     */
    public static String getUserName(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getString("userName","Android DNA Agent");
    }

    /**
     * Stored in the private named store alongside the other settings under the "esafety" key
     * prefix.
     */
    public static void setPhraseSourceFilter(String phraseSourceFilter){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("esafetyPhraseSourceFilter", phraseSourceFilter);
        prefsEdit.commit();
    }

    /**
     * Returns a string, so a caller that needs a number must parse it; the fallback string applies
     * only while the key is absent.
     */
    public static String getPhraseSourceFilter(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getString("esafetyPhraseSourceFilter","7");
    }

    /**
     * Uses the default store; the value is stored exactly as given, with no check on its contents.
     */
    public static void setLastTab(String tabState){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("LastTabOpened", tabState);
        prefsEdit.commit();
    }

    /**
     * An empty string, not null, means no tab has been recorded yet.
     */
    public static String getLastTab(){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("LastTabOpened", "");
    }

    /**
     * Overwrites the previous URL on every call, so only the latest displayed URL is kept.
     */
    public static void setCurrentUrl(String url){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("currentDisplayedUrl", url);
        prefsEdit.commit();
    }

    /**
     * Returns an empty string when no URL has been stored.
     */
    public static String getCurrentUrl(){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("currentDisplayedUrl", "");
    }

    /**
     * Returns whatever string setLastBufferedTables last wrote, or an empty string before the
     * first write.
     */
    public static String getLastBufferedTables(){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("lastBufferedRapidTablesString", "");
    }

    /**
     * Replaces the whole stored string; there is no append or merge.
     */
    public static void setLastBufferedTables(String rapidTablesString){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("lastBufferedRapidTablesString", rapidTablesString);
        prefsEdit.commit();
    }

    /**
     * Default-store flag, read back by isSettingsPageVisible.
     */
    public static void setSettingsPageVisible(boolean visible){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("SettingsPageVisible", visible);
        prefsEdit.commit();
    }

    /**
     * Returns false until set.
     */
    public static boolean isSettingsPageVisible(){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("SettingsPageVisible", false);
    }

    /**
     * Default-store flag, paired with isMessageDialogVisible.
     */
    public static void setMessageDialogVisible(boolean visible){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("MessageDialogVisible", visible);
        prefsEdit.commit();
    }

    /**
     * Returns false until set.
     */
    public static boolean isMessageDialogVisible(){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("MessageDialogVisible", false);
    }

    /**
     * Stores the renderer value as an opaque string in the default store.
     */
    public static void setRenderer(String renderer){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("GLRenderer", renderer);
        prefsEdit.commit();
    }

    /**
     * An empty string means no renderer has been stored.
     */
    public static String getRenderer(){
        Context context = App.applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("GLRenderer", "");
    }

    /**
     * Written to the private named store, so clearing the default preferences does not reset it.
     */
    public static void setSystemFilesSaved(boolean saved){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("systemFilesSaved", saved).commit();
    }

    /**
     * Returns false until setSystemFilesSaved(true) has been committed.
     */
    public static boolean isSystemFilesSaved(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getBoolean("systemFilesSaved",false);
    }

    /**
     * The settings are stored as one string and replaced whole on each call.
     */
    public static void setSystemSettings(String systemSettings){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("systemSettingsPref", systemSettings).commit();
    }

    /**
     * Returns an empty string when nothing has been stored.
     */
    public static String getSystemSettings(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getString("systemSettingsPref", "");
    }

    /**
     * Passes App.applicationContext straight in, which reaches the same default store as the
     * methods that first copy it to a local.
     */
    public static void setServiceRestarting(boolean serviceRestarting){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("isDNAServiceRestarting", serviceRestarting).commit();
    }

    /**
     * Returns false when the key is absent.
     */
    public static boolean isServiceRestarting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        return prefs.getBoolean("isDNAServiceRestarting", false);
    }

    /**
     * No getter in this class reads "status"; any reader must open the same named store and key.
     */
    public static void setStatus(String status){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("status", status);
        prefsEdit.commit();
    }

    /**
     * Like setStatus, the value goes to the named store with no matching getter in this class.
     */
    public static void setDeviceIp(String deviceIp){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("deviceIP", deviceIp);
        prefsEdit.commit();
    }

    /**
     * Stored under "deviceMac" in the named store; no getter here reads it.
     */
    public static void setDeviceMac(String deviceMac){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("deviceMac", deviceMac);
        prefsEdit.commit();
    }

    /**
     * Named-store value read back by getRedirectionUrl.
     */
    public static void setRedirectionUrl(String redirectionUrl){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("internetMonitoringRedirectionURL", redirectionUrl);
        prefsEdit.commit();
    }

    /**
     * Falls back to a blank-page address, so a caller that loads the result always gets a loadable
     * value.
     */
    public static String getRedirectionUrl(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getString("internetMonitoringRedirectionURL", "about:blank");
    }

    /**
     * Named-store flag; it is independent of the "broken" flag below and neither setter changes
     * the other.
     */
    public static void setConnectionAvailable(boolean isConnected){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("isConnectionWithServerAvailable", isConnected);
        prefsEdit.commit();
    }

    /**
     * Returns false until a connection has been recorded.
     */
    public static boolean isConnectionAvailable(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getBoolean("isConnectionWithServerAvailable", false);
    }

    /**
     * Named-store flag, stored under the long key shown.
     */
    public static void setConnectionBroken(boolean isBroken){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("isConnectionBrokenFromUserAttemptToReinitialise", isBroken);
        prefsEdit.commit();
    }

    /**
     * Returns false when the flag is absent.
     */
    public static boolean isConnectionBroken(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getBoolean("isConnectionBrokenFromUserAttemptToReinitialise", false);
    }

    /**
     * Returns null when no server IP has been stored, so a caller can tell "never configured"
     * apart from a real value.
     */
    public static String getStoredServerIp(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getString("dnaServerIP", null);
    }

    /**
     * Reads the same key as getStoredServerIp but falls back to the text of the settings dialog
     * hint resource instead of null.
     */
    public static String getServerIp(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getString("dnaServerIP",App.applicationContext.getResources().getString(R.string.ui_settings_edit_pref_dna_dialog_hint));
    }

    /**
     * Writes the key read by both getStoredServerIp and getServerIp.
     */
    public static void setServerIp(String serverIp){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        prefs.edit().putString("dnaServerIP", serverIp).commit();
    }

    /**
     * Returns null while no port has been stored; getDefaultServerPort reads the same key with a
     * non-null fallback.
     */
    public static String getServerPort(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getString("dnaServerPortNumber", null);
    }

    /**
     * The port is kept as a string, so no numeric range is checked here.
     */
    public static void setServerPort(String serverPort){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        prefs.edit().putString("dnaServerPortNumber", serverPort).commit();
    }

    /**
     * Same key as getServerPort; when it is absent the string "6000" is returned.
     */
    public static String getDefaultServerPort(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getString("dnaServerPortNumber","6000");
    }

    /**
     * Stored under its own key, separate from the default serial number below.
     */
    public static void setSerialNumber(String serialNumber){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        prefs.edit().putString("deviceSerialNumber", serialNumber).commit();
    }

    /**
     * Returns "Unknown" when the key is absent.
     */
    public static String getSerialNumber(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getString("deviceSerialNumber","Unknown");
    }
    /**
     * Uses a separate key from setSerialNumber, so the two values can differ.
     */
    public static void setDefaultSerialNumber(String serialNumber){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        prefs.edit().putString("deviceSerialNumberDefault", serialNumber).commit();
    }

    /**
     * Both serial getters fall back to "Unknown", so matching results do not prove that either
     * value was set.
     */
    public static String getDefaultSerialNumber(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getString("deviceSerialNumberDefault","Unknown");
    }

    /**
     * Default-store string read by getHomePageName.
     */
    public static void setHomePageName(String homePage){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        prefs.edit().putString("home_page_name", homePage).commit();
    }

    /**
     * Falls back to a fixed search-site home page when none has been stored.
     */
    public static String getHomePageName(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        return prefs.getString("home_page_name", "https://www.google.com");
    }

    /**
     * Stored as given; the fallback in getSearchEngine is a URL prefix that ends with a query
     * parameter.
     */
    public static void setSearchEngine(String searchEngine){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        prefs.edit().putString("search_engine", searchEngine).commit();
    }

    /**
     * Returns the fixed search URL prefix when the key is absent.
     */
    public static String getSearchEngine(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        return prefs.getString("search_engine", "https://www.google.com/search?q=");
    }

    /**
     * Stores the display label kept alongside the search engine value; the two keys are written
     * separately.
     */
    public static void setSearchEngineSummary(String searchEngineSummary){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        prefs.edit().putString("search_engine_summary", searchEngineSummary).commit();
    }

    /**
     * Falls back to the label that matches getSearchEngine's fallback.
     */
    public static String getSearchEngineSummary(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        return prefs.getString("search_engine_summary", "Google");
    }

    /**
     * The key carries a "set" prefix even though it stores a flag; readers must use it exactly as
     * written.
     */
    public static void setHomePageDisabled(boolean isDisabled){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("setShouldDisableHomePage", isDisabled);
        prefsEdit.commit();
    }

    /**
     * Returns false until set.
     */
    public static boolean isHomePageDisabled(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        return prefs.getBoolean("setShouldDisableHomePage",false);
    }

    /**
     * Default-store flag under "shouldDisablePortNumber".
     */
    public static void setPortNumberDisabled(boolean isDisabled){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("shouldDisablePortNumber", isDisabled);
        prefsEdit.commit();
    }

    /**
     * Returns false until set.
     */
    public static boolean isPortNumberDisabled(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        return prefs.getBoolean("shouldDisablePortNumber",false);
    }

    /**
     * Default-store flag under "shouldDisplayLockIcon".
     */
    public static void setLockIconShown(boolean displayLockIcon){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        prefs.edit().putBoolean("shouldDisplayLockIcon", displayLockIcon).commit();
    }

    /**
     * Returns false until set.
     */
    public static boolean isLockIconShown(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        return prefs.getBoolean("shouldDisplayLockIcon",false);
    }

    /**
     * Turns a string into a stored boolean. Only exactly "1" stores true, so "0", "true", " 1" or
     * "" all store false. A null value throws NullPointerException.
     */
    public static void setConcernReportEnabled(String value){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if(value.equals("1")){
            prefsEdit.putBoolean("esafetyReportConcernEnabled", true);
        } else {
            prefsEdit.putBoolean("esafetyReportConcernEnabled", false);
        }
        prefsEdit.commit();
    }

    /**
     * Returns false when the key has never been written.
     */
    public static boolean isConcernReportEnabled(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getBoolean("esafetyReportConcernEnabled",false);
    }

    /**
     * Same string-to-boolean rule as setConcernReportEnabled: only "1" gives true, and null
     * throws.
     */
    public static void setHelpLinksShown(String value){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if(value.equals("1")){
            prefsEdit.putBoolean("esafetyShowHelpLinks", true);
        } else {
            prefsEdit.putBoolean("esafetyShowHelpLinks", false);
        }
        prefsEdit.commit();
    }

    /**
     * Returns false when the key is absent.
     */
    public static boolean isHelpLinksShown(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getBoolean("esafetyShowHelpLinks",false);
    }

    /**
     * Default-store flag read by isRestartDialogShown.
     */
    public static void setRestartDialogShown(boolean shouldDisplay){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        prefs.edit().putBoolean("restartAfterPermissionChangeDialog", shouldDisplay).commit();
    }

    public static boolean isRestartDialogShown(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        // Falls back to true, so the restart dialog counts as shown until false is written.
        return prefs.getBoolean("restartAfterPermissionChangeDialog", true);
    }

    /**
     * Named-store flag, stored under the key spelled exactly as shown.
     */
    public static void setPermissionRequestIgnored(boolean hideMessage){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("ingorePermissionRequest", hideMessage);
        prefsEdit.commit();
    }

    /**
     * Returns false until set.
     */
    public static boolean isPermissionRequestIgnored(){
        Context context = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        return prefs.getBoolean("ingorePermissionRequest", false);
    }

}
