/*
 * Handles XML from an agent in two flows: saving system settings and reacting to incoming events.
 * updateSystemSettings fetches the settings XML, stores the raw string in AppPreferences and
 * builds three parsers from it: general settings, report-a-concern contacts and support links. It
 * then passes itself to SettingsDb.resetSettings as listener, and onSettingsReset starts
 * SettingsSaveTask to insert the parsed rows. AgentEventHandler parses event XML into the shared
 * document field, which the chat, message and connection helpers read afterwards, and dispatch
 * picks the action from the fields parseRequest filled in. The static settingsUpdatePending flag
 * links the two flows: the componentId 2 path sets it, and a save run without a callback clears it
 * and reloads the visible browser tab.
 */
package com.galrerio.android.dna.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.BroadcastReceiver.ChatBroadcastReceiver;
import com.galrerio.android.dna.BroadcastReceiver.MessageBroadcastReceiver;
import com.galrerio.android.dna.Chat.ChatDialog;
import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.SystemAgentController;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.WebBrowser.PageContainer;
import com.galrerio.android.dna.WebBrowser.contacts.SupportLink;
import com.galrerio.android.dna.WebBrowser.contacts.UserEntry;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SettingsManager implements SettingsDb.SettingsResetListener {

    /**
     * Future of the latest componentId 2 update submitted by dispatch; each such event while
     * online replaces it with a new one.
     */
    public static Future<?> pendingUpdate;
    public static ArrayList<String> entries = new ArrayList<>();
    /**
     * Set to true on a worker thread after a successful hardware inventory in the componentId 2
     * path, and read and cleared in SettingsSaveTask.onPostExecute only when that save has no
     * callback.
     */
    private static boolean settingsUpdatePending = false;
    /**
     * Raw settings XML kept by init so that onSettingsReset can hand it to SettingsSaveTask.
     */
    private String xmlSource;
    /**
     * Event XML parsed by AgentEventHandler.handleEvent; parseRequest, checkConnectionStatus,
     * handleChatEvent and handleMessageEvent read it, so they are only meaningful after
     * handleEvent set it to a non-null document.
     */
    private Document document;
    private SettingsCallback callback;

    /**
     * Built together in init from the same XML string, so that string is parsed once per parser,
     * three times in all.
     */
    private SettingsParser settingsParser;
    private ContactsParser contactsParser;
    private SupportLinksParser supportLinksParser;


    /**
     * Returns null instead of throwing when the builder cannot be created or the text is not
     * well-formed XML; the errors are only printed, so every caller has to check for null.
     */
    private  Document parseXml(String src){
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // refuse DTDs so that external entities are never resolved
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        Document doc = null;
        InputSource is = new InputSource();
        // The string is handed over as a character stream, so the parser reads the decoded text as
        // it is rather than detecting an encoding from bytes.
        is.setCharacterStream(new StringReader(src));
        try {
            if(dBuilder != null) {
                doc = dBuilder.parse(is);
            }
        } catch (SAXException|IOException e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * Builds the parsers, and therefore all parsing, on the calling thread. The fields are
     * assigned before resetSettings because onSettingsReset reads settingsParser, contactsParser,
     * supportLinksParser, xmlSource and callback to start the save task.
     */
    private void init(String settingsXmlSource, SettingsCallback settingsCallback){

        Logger.logDebug(SettingsManager.class.getSimpleName(), "saveSettingsToDB()");

        settingsParser = new SettingsParser(settingsXmlSource);

        contactsParser = new ContactsParser(settingsXmlSource);

        supportLinksParser = new SupportLinksParser(settingsXmlSource);

        callback = settingsCallback;

        xmlSource = settingsXmlSource;

        SettingsDb.resetSettings(this);

    }


    class SupportLinksParser{

        ArrayList<SupportLink> supportLinks;

        /**
         * Parses in the constructor, so getLinks returns a list that is already complete, and
         * empty when nothing usable was found.
         */
        SupportLinksParser(String settingsXmlSource){

            supportLinks = new ArrayList<>();

            Document doc = parseXml(settingsXmlSource);

            parseLinks(doc);

        }

        private ArrayList<SupportLink> getLinks(){
            return supportLinks;
        }

        private void parseLinks(Document doc) {


            // The list element holds escaped text that is itself an XML document, so it is parsed
            // a second time. If the element is absent or either parse fails, the list stays empty.
            if(doc==null || doc.getElementsByTagName("SupportLinksList").item(0) == null){
                return;
            }

            Node item = doc.getElementsByTagName("SupportLinksList").item(0);
            String content = item.getTextContent();

            doc = parseXml(content);
            if(doc == null){
                return;
            }
            NodeList nl = doc.getElementsByTagName("SupportLink");

            // Declared outside the loop, so a SupportLink element missing a child keeps the value
            // of the previous link; for example, a second link without phone is stored with the
            // first link's phone.
            String name = "";
            String url = "";
            String phone = "";
            String description = "";

            for(int i = 0; i < nl.getLength(); i++) {

                // Only direct children are examined; whitespace text nodes and unknown tags match
                // no case and are skipped.
                for (int j = 0; j < nl.item(i).getChildNodes().getLength(); j++) {

                    Node node;
                    node = nl.item(i).getChildNodes().item(j);

                    switch (node.getNodeName()) {
                        case "name":
                            name = node.getTextContent();
                            break;
                        case "url":
                            url = node.getTextContent();
                            break;
                        case "phone":
                            phone = node.getTextContent();
                            break;
                        case "desc":
                            description = node.getTextContent();
                            break;
                    }

                }

                // One SupportLink is added per SupportLink element, in document order, even when
                // none of its children matched.
                SupportLink supportLink = new SupportLink(name, url, phone, description);
                supportLinks.add(supportLink);

            }


        }

    }

    class ContactsParser{

        ArrayList<UserEntry> contacts;

        ContactsParser(String settingsXmlSource){

            contacts = new ArrayList<>();

            Document doc = parseXml(settingsXmlSource);

            parseContacts(doc);

        }

        private ArrayList<UserEntry> getContacts(){
            return contacts;
        }

        /**
         * BitmapFactory.decodeFile returns null when the path cannot be decoded, including the
         * empty path a contact without id has; bitmapToPng later turns a null avatar into the
         * placeholder image.
         */
        private Bitmap decodeBitmap(String uri){
            return BitmapFactory.decodeFile(uri);
        }

        /**
         * Same two-pass scheme as parseLinks: the ReportAConcernContacts element holds escaped XML
         * whose Contact elements are parsed from a second document, and a missing element or
         * failed parse leaves the list empty.
         */
        private void parseContacts(Document doc) {

            if(doc==null || doc.getElementsByTagName("ReportAConcernContacts").item(0) == null){
                return;
            }

            Node item = doc.getElementsByTagName("ReportAConcernContacts").item(0);
            String content = item.getTextContent();

            doc = parseXml(content);
            if(doc == null){
                return;
            }
            NodeList nl = doc.getElementsByTagName("Contact");

            // Kept across loop iterations, so a Contact missing a child inherits the previous
            // contact's value; this includes avatar, which only changes when an id element is
            // read.
            String id = "";
            String name = "";
            String email = "";
            String description = "";
            String status = "";
            String avatar = "";


            for(int i = 0; i < nl.getLength(); i++) {

                for (int j = 0; j < nl.item(i).getChildNodes().getLength(); j++) {

                    Node node;
                    node = nl.item(i).getChildNodes().item(j);

                    switch (node.getNodeName()) {
                        case "id":
                            id = node.getTextContent();
                            MainActivity mainActivity = new MainActivity();
                            // The id is the lookup key for the avatar, and the returned string is
                            // later used by decodeBitmap as a file path.
                            avatar = mainActivity.GetReportAConcernContactImage(id);
                            break;
                        case "name":
                            name = node.getTextContent();
                            break;
                        case "email":
                            email = node.getTextContent();
                            break;
                        case "desc":
                            description = node.getTextContent();
                            break;
                        case "notes":
                            // The notes element is kept as the entry's status and written back to
                            // the notes column by SettingsSaveTask.
                            status = node.getTextContent();
                            break;
                    }

                }

                // The avatar file is decoded here during parsing, on the thread that runs init,
                // not in the background save task.
                UserEntry contact = new UserEntry(id, name, email, description, status, decodeBitmap(avatar));
                contacts.add(contact);

            }


        }

    }

    /**
     * Static nested task that receives already-parsed data, so the save does no parsing of its own
     * and only touches the database and, afterwards, the callback or the browser.
     */
    public static class SettingsSaveTask extends AsyncTask<Void, Void, Void> {


        SettingsParser settings;
        ContactsParser contacts;
        SupportLinksParser links;

        SettingsCallback callback;

        SettingsSaveTask(String settingsXmlSource, SettingsParser settings, ContactsParser contacts, SupportLinksParser links, SettingsCallback callback){
            this.callback = callback;
            this.settings = settings;
            this.contacts = contacts;
            this.links = links;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on the AsyncTask worker thread, which keeps these inserts off the main thread.
            SQLiteDatabase sqLiteDatabase = BrowserDatabaseHelper.getInstance().getWritableDatabase();

            // Settings values the parser did not find are null and are stored as NULL columns; one
            // agentSettings row is inserted per save.
            ContentValues values = new ContentValues();
            values.put("hwUpdateFreq", settings.getHwUpdateFreq());
            values.put("swUpdateFreq", settings.getSwUpdateFreq());
            values.put("internetMonitoringFreq", settings.getInternetMonitoringFreq());
            values.put("internetMonitoringRedirectionURL", settings.getRedirectionUrl());
            values.put("eSafetyUpdateFreq", settings.getESafetyUpdateFreq());
            values.put("hwScanMode", settings.getHwScanMode());
            values.put("swScanMode", settings.getSwScanMode());
            values.put("internetMonitoringScanMode", settings.getInternetMonitoringScanMode());
            values.put("eSafetyScanMode", settings.getESafetyScanMode());
            values.put("eSafetyEnableReportAConcern", settings.getEnableReportAConcern());
            values.put("eSafetyShowHelpLinks", settings.getShowHelpLinks());
            values.put("eSafetyPhraseSourceFilter", settings.getPhraseSourceFilter());
            values.put("reportConcernInfo", settings.getReportConcernInfo());

            // insert reports failure by returning -1 rather than throwing; the result is not
            // checked, so later inserts still run.
            sqLiteDatabase.insert("agentSettings",null,values);

            for(UserEntry contact : contacts.getContacts()){
                values = new ContentValues();
                values.put("id", contact.getId());
                values.put("name", contact.getName());
                values.put("email", contact.getEmail());
                values.put("description", contact.getDescription());
                values.put("notes", contact.getStatus());
                // A missing avatar becomes the placeholder PNG here, so the image column receives
                // bytes for every contact.
                values.put("image", bitmapToPng(contact.getAvatar()));
                sqLiteDatabase.insert("contacts",null,values);
            }

            for(SupportLink supportLink : links.getLinks()){
                values = new ContentValues();
                values.put("name", supportLink.getName());
                values.put("url", supportLink.getUrl());
                values.put("phone", supportLink.getPhone());
                values.put("description", supportLink.getDescription());
                sqLiteDatabase.insert("esafeySupportLinks",null, values);
            }

            return null;
        }

        /**
         * Runs on the main thread. A given callback takes precedence, in which case
         * settingsUpdatePending is left as it is and nothing is reloaded; the componentId 2 path
         * passes a null callback and therefore reaches the reload branch.
         */
        @Override
        protected void onPostExecute(Void result) {

            if(callback != null) {

                callback.onSettingsSaved();

            } else if(settingsUpdatePending) {

                settingsUpdatePending = false;

                reloadBrowser();

            }

        }

    }

    /**
     * Inner class that writes the outer document field. Its fields are only assigned when their
     * elements are present, so an instance reused for a second event keeps the values from the
     * first.
     */
    public class AgentEventHandler{

        String eventType;
        String componentId;
        String commandCode;
        String thumbWidth;
        String thumbHeight;

        String requestName;

        /**
         * Both sizes must be present for either to be kept; dispatch uses thumbWidth as the guard
         * and passes only thumbHeight on.
         */
        private void parseThumbnailSize(){


            Node itemWidth = document.getElementsByTagName("thumb_width").item(0);
            Node itemHeight = document.getElementsByTagName("thumb_height").item(0);

            if(itemWidth != null && itemHeight != null) {
                thumbWidth = itemWidth.getTextContent();
                thumbHeight = itemHeight.getTextContent();
            }

        }

        /**
         * Checks for UxRequest first, then ComponentUpdateCycle, then ClientCommand, and stops at
         * the first match. Each lookup searches the whole document, not only inside the matched
         * element.
         */
        private void parseRequest(){

            Node itemUXRequest = document.getElementsByTagName("UxRequest").item(0);
            Node itemComponentUpdateCycle = document.getElementsByTagName("ComponentUpdateCycle").item(0);

            if(itemUXRequest != null){
                itemUXRequest = document.getElementsByTagName("RequestName").item(0);
                if(itemUXRequest != null){
                    requestName = itemUXRequest.getTextContent();
                }
                // Returning here leaves componentId null, so dispatch takes its requestName branch
                // and answers with the stored settings.
                return;
            }


            if(itemComponentUpdateCycle != null) {

                // This path reads ComponentID while the ClientCommand path reads ComponentId;
                // getElementsByTagName is case-sensitive, so the two tags are not interchangeable.
                itemComponentUpdateCycle = document.getElementsByTagName("ComponentID").item(0);
                if (itemComponentUpdateCycle != null) {
                    componentId = itemComponentUpdateCycle.getTextContent();
                }

                // Only componentId is set, so eventType and commandCode stay null and dispatch
                // uses its first component switch. For example, ComponentID 4 starts the software
                // inventory thread and returns "CC".
                return;
            }


            itemComponentUpdateCycle = document.getElementsByTagName("ClientCommand").item(0);

            Node itemComponentId = document.getElementsByTagName("ComponentId").item(0);

            Node itemCommandCode = document.getElementsByTagName("CommandCode").item(0);

            // All three elements are required. Without them the fields stay null and dispatch
            // handles the document as a message, chat or connection event.
            if(itemComponentUpdateCycle != null && itemComponentId != null && itemCommandCode != null){
                eventType = itemComponentUpdateCycle.getTextContent();
                componentId = itemComponentId.getTextContent();
                commandCode = itemCommandCode.getTextContent();
            }

        }

        /**
         * Returns the stored settings XML for a UxRequest, "CC" when it started a thread for
         * component 3, 4 or 100, and "" in every other case, including the componentId 2 and 1026
         * paths even when they start work.
         */
        private String dispatch(){

            Thread thread;

            if(eventType == null || componentId == null || commandCode == null){

                if(componentId == null){

                    if(requestName != null) {


                        return AppPreferences.getSystemSettings();

                    }

                    // All three helpers run for every such document. Each one acts only when its
                    // own elements exist, so one document can trigger a message, a chat update and
                    // a connection change together.
                    handleMessageEvent();
                    handleChatEvent();
                    checkConnectionStatus();

                    return "";

                }

                // Integer.valueOf throws NumberFormatException for non-numeric text, and nothing
                // here catches it, so the exception reaches the caller of handleEvent.
                if(Integer.valueOf(componentId) == 3){

                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logDebug(SettingsManager.class.getSimpleName(), "SystemAgentEvent: updateHWInventory");
                            HardwareInventoryTask hardwareInventoryTask = new HardwareInventoryTask();
                            hardwareInventoryTask.updateHardwareInventory();
                        }
                    });

                } else if(Integer.valueOf(componentId) == 4){

                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logDebug(SettingsManager.class.getSimpleName(), "SystemAgentEvent: updateSWInventory");
                            SoftwareInventoryTask softwareInventoryTask = new SoftwareInventoryTask();
                            softwareInventoryTask.updateSoftwareInventory();
                        }
                    });

                } else if(Integer.valueOf(componentId) == 100){

                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logDebug(SettingsManager.class.getSimpleName(), "SystemAgentEvent: updateInternetMetering");
                            InternetMeteringTask internetMeteringTask = new InternetMeteringTask();
                            internetMeteringTask.updateInternetMetering();
                        }
                    });

                } else {

                    // An unknown component starts nothing, and thread is left unassigned only on
                    // this path, which returns before thread.start.
                    return "";
                }

                thread.start();

                return "CC";

            }

            // A ClientCommand whose event type is not 19 is ignored, and its command code is never
            // parsed.
            if(Integer.valueOf(eventType) != 19){
                return "";
            }

            if(Integer.valueOf(componentId) == 3){

                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logDebug(SettingsManager.class.getSimpleName(), "SystemAgentEvent: updateHWInventory");
                        HardwareInventoryTask hardwareInventoryTask = new HardwareInventoryTask();
                        hardwareInventoryTask.updateHardwareInventory();
                    }
                });

            } else if(Integer.valueOf(componentId) == 4){

                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logDebug(SettingsManager.class.getSimpleName(), "SystemAgentEvent: updateSWInventory");
                        SoftwareInventoryTask softwareInventoryTask = new SoftwareInventoryTask();
                        softwareInventoryTask.updateSoftwareInventory();
                    }
                });

            } else if(Integer.valueOf(componentId) == 100) {

                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logDebug(SettingsManager.class.getSimpleName(), "SystemAgentEvent: updateInternetMetering");
                        InternetMeteringTask internetMeteringTask = new InternetMeteringTask();
                        internetMeteringTask.updateInternetMetering();
                    }
                });

            } else {

                if(Integer.valueOf(componentId) == 2 ){

                    // While offline the update is skipped entirely, with no toast and no change to
                    // pendingUpdate.
                    if(NetworkUtils.isNetworkConnected()) {

                        // A new single-thread executor per event; shutdown right after submit lets
                        // the submitted task finish and then releases the thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        pendingUpdate = executor.submit(new Runnable() {
                            @Override
                            public void run() {

                                if (new HardwareInventoryTask().updateHardwareInventory()) {
                                    settingsUpdatePending = true;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // new Handler() needs a Looper on the current thread,
                                            // so this worker prepares one. loop then runs the
                                            // posted runnable, whose quit call ends the loop so
                                            // the thread can exit.
                                            if (Looper.myLooper() == null) {
                                                Looper.prepare();
                                            }
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger.logDebug(SettingsManager.class.getSimpleName(), "SystemAgentEvent: updateSystemSettings");
                                                    // Uses a fresh SettingsManager with a null callback,
                                                    // so its save task's onPostExecute sees
                                                    // settingsUpdatePending and reloads the browser.
                                                    new SettingsManager().updateSystemSettings(null);

                                                    if (Looper.myLooper() != null) {
                                                        Looper.myLooper().quit();
                                                    }
                                                }
                                            });

                                            Looper.loop();
                                        }

                                    }).start();
                                } else {

                                    // Toast has to be shown from a Looper thread, so the failure
                                    // message is posted to the main looper instead of shown from
                                    // the executor thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(App.applicationContext, App.applicationContext.getResources().getString(R.string.toast_system_agent_update_failed), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                }
                            }
                        });
                        executor.shutdown();

                    }

                } else if(Integer.valueOf(componentId) == 1026 && Integer.valueOf(commandCode) == 10){

                    // thumbWidth and thumbHeight are always set together by parseThumbnailSize, so
                    // checking one guarantees the height parsed below is present.
                    if(thumbWidth != null) {

                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                WebBrowserFragment browserFragment = new WebBrowserFragment();
                                browserFragment.sendThumbnail(Integer.valueOf(thumbHeight));
                            }
                        });

                        thread.start();
                    }

                }

                return "";

            }

            // Reached only for components 3, 4 and 100 under event type 19; every other branch
            // above has already returned.
            thread.start();

            return "CC";

        }

        /**
         * Entry point for an event. Unparseable XML returns "" and leaves the previous event's
         * handler fields unchanged, although the document field is overwritten with null.
         */
        public String handleEvent(String xml){

            document = parseXml(xml);

            if(document != null) {

                parseThumbnailSize();
                parseRequest();

                return dispatch();

            }

            return "";
        }

    }

    /**
     * Every field stays null until its element is read. When several sections of the same tag
     * exist, the last one read wins.
     */
    public class SettingsParser {

        String hwUpdateFreq;
        String swUpdateFreq;
        String internetMonitoringFreq;
        String redirectionUrl;
        String eSafetyUpdateFreq;

        String hwScanMode;
        String swScanMode;
        String internetMonitoringScanMode;
        String eSafetyScanMode;

        String enableReportAConcern;
        String showHelpLinks;
        String phraseSourceFilter;
        String reportConcernInfo;

        public SettingsParser(String settingsXmlSource) {

            // A failed parse leaves every field null, and SettingsSaveTask then stores a row of
            // NULL values.
            Document doc = parseXml(settingsXmlSource);

            if(doc != null) {
                parseAll(doc);
            }

        }

        private void parseAll(Document doc) {

            parseHardware(doc);
            parseSoftware(doc);
            parseInternetMonitoring(doc);
            parseESafety(doc);

            return;

        }

        private void parseESafety(Document doc) {

            // With no eSafety element this loop never runs, so reportConcernInfo stays null rather
            // than taking the built-in intro text.
            NodeList nl = doc.getElementsByTagName("eSafety");

            for(int i = 0; i < nl.getLength(); i++) {

                for (int j = 0; j < nl.item(i).getChildNodes().getLength(); j++) {

                    Node node;
                    node = nl.item(i).getChildNodes().item(j);

                    switch (node.getNodeName()) {
                        case "eExecuteFrequency":
                            eSafetyUpdateFreq = node.getTextContent();
                            break;
                        case "eScanMethod":
                            eSafetyScanMode = node.getTextContent();
                            break;
                        case "eFixedList":
                            node.getTextContent();
                            break;
                        case "ConcernInfo":
                            reportConcernInfo = node.getTextContent();
                            break;
                        case "EnableReportAConcern":
                            enableReportAConcern = node.getTextContent();
                            break;
                        case "ShowHelpLinks":
                            showHelpLinks = node.getTextContent();
                            break;
                        case "PhraseSourceFilter":
                            phraseSourceFilter = node.getTextContent();
                            break;
                        // DOM whitespace between elements appears as "#text" nodes and lands here.
                        // The built-in intro text stands in only until a ConcernInfo value is read.
                        default:
                            if (reportConcernInfo == null) {
                                reportConcernInfo = App.applicationContext.getResources().getString(R.string.ui_report_concern_tablet_screen_intro_blurb_1)
                                        + "\n\n" + App.applicationContext.getResources().getString(R.string.ui_report_concern_tablet_screen_intro_blurb_2);
                            }
                            break;

                    }

                }

            }

            return;

        }

        private void parseInternetMonitoring(Document doc){

            // Reuses the child tag names eExecuteFrequency and eScanMethod, but under a different
            // parent, so these values stay separate from the hardware, software and eSafety ones.
            NodeList nl = doc.getElementsByTagName("InternetMonitoring");

            for(int i = 0; i < nl.getLength(); i++) {

                for (int j = 0; j < nl.item(i).getChildNodes().getLength(); j++) {

                    Node node;
                    node = nl.item(i).getChildNodes().item(j);

                    switch (node.getNodeName()) {
                        case "eExecuteFrequency":
                            internetMonitoringFreq = node.getTextContent();
                            break;
                        case "eScanMethod":
                            internetMonitoringScanMode = node.getTextContent();
                            break;
                        case "eFixedList":
                            node.getTextContent();
                            break;
                        case "RedirectionUrl":
                            redirectionUrl = node.getTextContent();
                    }

                }

            }

            return;

        }

        private void parseSoftware(Document doc){

            // Only SoftwareList parents count, so eExecuteFrequency elements elsewhere do not
            // change swUpdateFreq.
            NodeList nl = doc.getElementsByTagName("SoftwareList");

            for(int i = 0; i < nl.getLength(); i++) {

                for (int j = 0; j < nl.item(i).getChildNodes().getLength(); j++) {

                    Node node;
                    node = nl.item(i).getChildNodes().item(j);

                    switch (node.getNodeName()) {
                        case "eExecuteFrequency":
                            swUpdateFreq = node.getTextContent();
                            break;
                        case "eScanMethod":
                            swScanMode = node.getTextContent();
                            break;
                        case "eFixedList":
                            node.getTextContent();
                            break;
                    }

                }

            }

            return;

        }

        private void parseHardware(Document doc){

            // Only HardwareList parents count, mirroring parseSoftware but filling the hardware
            // fields.
            NodeList nl = doc.getElementsByTagName("HardwareList");

            for(int i = 0; i < nl.getLength(); i++) {

                for (int j = 0; j < nl.item(i).getChildNodes().getLength(); j++) {

                    Node node;
                    node = nl.item(i).getChildNodes().item(j);

                    switch (node.getNodeName()) {
                        case "eExecuteFrequency":
                            hwUpdateFreq = node.getTextContent();
                            break;
                        case "eScanMethod":
                            hwScanMode = node.getTextContent();
                            break;
                        case "eFixedList":
                            node.getTextContent();
                            break;
                    }

                }

            }


            return;
        }

        /**
         * These getters return null for elements that were absent, and SettingsSaveTask stores
         * that null as it is.
         */
        public String getPhraseSourceFilter() {
            return phraseSourceFilter;
        }

        String getReportConcernInfo() {
            return reportConcernInfo;
        }

        public String getEnableReportAConcern() {
            return enableReportAConcern;
        }

        public String getESafetyUpdateFreq() {return eSafetyUpdateFreq;}

        String getESafetyScanMode(){
            return eSafetyScanMode;
        }

        public String getShowHelpLinks() {
            return showHelpLinks;
        }

        public String getHwUpdateFreq(){
            return hwUpdateFreq;
        }

        String getHwScanMode(){
            return  hwScanMode;
        }

        public String getInternetMonitoringFreq(){
            return internetMonitoringFreq;
        }

        String getInternetMonitoringScanMode() {
            return internetMonitoringScanMode;
        }

        public String getRedirectionUrl(){
            return redirectionUrl;
        }

        public String getSwUpdateFreq(){
            return swUpdateFreq;
        }

        String getSwScanMode(){return swScanMode;}

    }

    /**
     * Returns PNG bytes for the contacts image column and substitutes the bundled placeholder for
     * a null bitmap. PNG is lossless, so the quality argument 0 has no effect on the output.
     */
    private static byte[] bitmapToPng(Bitmap bitmap) {
        // stream holder
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        if(bitmap == null) {
            Bitmap placeHolder = BitmapFactory.decodeResource(App.applicationContext.getResources(), R.mipmap.user_symbol_blue);
            placeHolder.compress(Bitmap.CompressFormat.PNG, 0, bos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        }

        return bos.toByteArray();
    }

    /**
     * Both ConnectionTest and Description must exist, but only ConnectionTest is read: exactly "1"
     * means connected, and any other text, including "1 " with a trailing space, counts as lost.
     * The connected path runs on a new thread, while the lost path runs on the caller's thread.
     */
    private void checkConnectionStatus(){

        Node itemConnectionTest = document.getElementsByTagName("ConnectionTest").item(0);
        Node itemConnectionDescription = document.getElementsByTagName("Description").item(0);

        if(itemConnectionTest != null && itemConnectionDescription != null){

            if(itemConnectionTest.getTextContent().equals("1")) {

                Logger.logDebug(SettingsManager.class.getSimpleName(), "checkConnectionStatus: CONNECTION OK");

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logDebug(SettingsManager.class.getSimpleName(), "setConnectionWithServerAvailable(): true");
                        AppPreferences.setConnectionAvailable(true);
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final String message = App.applicationContext.getResources().getString(R.string.connection_to) +  " " +
                                        App.applicationContext.getResources().getString(R.string.oem_dna)+ " " +
                                        App.applicationContext.getResources().getString(R.string.toast_connection_established);

                                Toast.makeText(App.applicationContext, message, Toast.LENGTH_LONG).show();
                            }
                        });


                        ServiceUtils.showServiceNotification(true,false,null);

                    }
                });

                thread.start();

            } else {

                Logger.logDebug(SettingsManager.class.getSimpleName(), "checkConnectionStatus: NO CONNECTION");

                AppPreferences.setConnectionAvailable(false);

                // A loss reported before SystemAgentController.initCompleted is set produces no
                // toast, but the preference and the service notification are still updated.
                if(SystemAgentController.initCompleted) {

                    final Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final String message = App.applicationContext.getResources().getString(R.string.connection_to) + " " +
                                    App.applicationContext.getResources().getString(R.string.oem_dna) + " " +
                                    App.applicationContext.getResources().getString(R.string.toast_connection_lost);

                            Toast.makeText(App.applicationContext, message, Toast.LENGTH_LONG).show();

                        }
                    });

                }

                ServiceUtils.showServiceNotification(false,false,null);

            }

        }

    }

    private void handleChatEvent(){

        Node itemChatCommand = document.getElementsByTagName("ChatCommand").item(0);
        Node itemChatText = document.getElementsByTagName("ChatText").item(0);

        if(itemChatCommand != null && itemChatText != null){

            String[] chatCommand = new String[1];

            chatCommand[0] = itemChatCommand.getTextContent();

            String chatText = itemChatText.getTextContent();

            // The command text is used as an index into MainActivity.ChatCommand.values().
            // Non-numeric text throws NumberFormatException, and an index outside the enum throws
            // ArrayIndexOutOfBoundsException.
            MainActivity.ChatCommand cmd = MainActivity.ChatCommand.values()[Integer.parseInt(chatCommand[0])];

            // The four listed commands replace the numeric text with their constant name; any
            // other command keeps its numeric text when passed on.
            switch (cmd) {
                case eChatCmdText:
                    chatCommand[0] = "eChatCmdText";
                    break;
                case eChatCmdJoin:
                    chatCommand[0] = "eChatCmdJoin";
                    // Joining clears chatLeft, which re-enables delivery into the dialog in the
                    // branch below.
                    ChatDialog.chatLeft = false;
                    break;

                case eChatCmdLeave:
                    chatCommand[0] = "eChatCmdLeave";
                    break;
                case eChatCmdClose:
                    chatCommand[0] = "eChatCmdClose";
                    break;
                default:
                    break;
            }


            // When none of the page container, chat dialog or settings page is visible, the chat
            // is handed to a delayed broadcast instead of opening the dialog directly.
            if(!AppPreferences.isPageContainerVisible() && !AppPreferences.isChatDialogVisible() && !AppPreferences.isSettingsPageVisible()){

                scheduleChatAlarm(chatText, chatCommand[0]);

            } else {

                if(!ChatDialog.chatLeft) {

                    if(!chatText.equals("")) {

                        // Text equal to ChatDialog.currentMember followed by a dot is not shown.
                        if (!chatText.equals(ChatDialog.currentMember+".")) {
                            ChatIntents.openChatDialog(App.applicationContext, FormatUtils.toUtf8(chatText), chatCommand[0]);
                            try {
                                // Blocks the calling thread, the one running handleEvent, for 400
                                // ms after each dialog open.
                                Thread.sleep(400);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // Empty text reaches the dialog only for a leave command; other empty
                        // chats are dropped.
                        if(chatCommand[0].equals("eChatCmdLeave") && chatText.equals("")) {
                            ChatIntents.openChatDialog(App.applicationContext, "", chatCommand[0]);
                        }

                    }

                }

            }

        }

        return;

    }

    private void handleMessageEvent() {

        Node itemMessageText = document.getElementsByTagName("MessageText").item(0);
        Node itemFrom = document.getElementsByTagName("From").item(0);
        Node itemTimeOut = document.getElementsByTagName("TimeOut").item(0);
        Node itemIconType = document.getElementsByTagName("IconType").item(0);


        // All four elements are required, and any missing one drops the message without notice.
        if(itemMessageText != null && itemFrom != null && itemTimeOut != null && itemIconType != null) {

            String messageText = itemMessageText.getTextContent();
            String from = itemFrom.getTextContent();
            String timeOut = itemTimeOut.getTextContent();
            String iconType = itemIconType.getTextContent();

            if (!AppPreferences.isPageContainerVisible() && !AppPreferences.isMessageDialogVisible() && !AppPreferences.isSettingsPageVisible()) {

                // The alarm path passes messageText still in its raw form, whereas the direct path
                // below Base64-decodes it before showing it.
                scheduleMessageAlarm(messageText, from, timeOut, iconType);

            } else {

                ChatIntents.showMessage(App.applicationContext, FormatUtils.decodeBase64(messageText), from, timeOut, iconType);

            }

        }

        return;
    }

    private void scheduleChatAlarm(String chatText, String chatCommand){

        AlarmManager alarmManager = (AlarmManager) App.applicationContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(App.applicationContext, ChatBroadcastReceiver.class);
        intent.putExtra("ChatCommand",chatCommand);
        intent.putExtra("ChatText",chatText);
        // A random request code gives each chat its own PendingIntent, so a later chat does not
        // overwrite the extras of one still waiting; two equal codes between 1 and 9999 would
        // still collide.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.applicationContext, randomRequestCode(), intent , PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            // RTC_WAKEUP uses wall-clock time and can wake the device; the broadcast is due about
            // one second later.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
        }


    }
    private void scheduleMessageAlarm(String text, String from, String timeOut, String iconType){

        AlarmManager alarmManager = (AlarmManager) App.applicationContext.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(App.applicationContext, MessageBroadcastReceiver.class);
        intent.putExtra("messageText", text);
        intent.putExtra("messageFrom", from);
        intent.putExtra("messageTimeOut",timeOut);
        intent.putExtra("messageIconType",iconType);

        // A fixed request code with FLAG_UPDATE_CURRENT means a new message that arrives before
        // the alarm fires replaces the earlier one's extras instead of queuing a second broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.applicationContext, 3872, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 50, pendingIntent);
        }


    }

    /**
     * Storing the raw XML before init is what lets dispatch answer a UxRequest from
     * AppPreferences.getSystemSettings.
     */
    private void retrieveAndSaveSystemSettings(SettingsCallback settingsCallback){

        Logger.logDebug(SettingsManager.class.getSimpleName(), "retrieveAndSaveSystemSettings()");

        String settingsXmlSource = retrieveSettingsXml();
        AppPreferences.setSystemSettings(settingsXmlSource);
        init(settingsXmlSource, settingsCallback);

    }

    private int randomRequestCode(){
        Random rand = new Random();
        // nextInt(9999) yields 0 to 9998, so adding 1 gives 1 to 9999.
        return rand.nextInt(9999)+1;
    }

    /**
     * Reloads only the fragment tagged with the last tab, and only while that fragment is visible;
     * nothing happens when contextRef is null.
     */
    private static void reloadBrowser(){

        String lastTab = AppPreferences.getLastTab();

        if(WebBrowserFragment.contextRef != null) {


            WebBrowserFragment webBrowserFragment = (WebBrowserFragment) ((FragmentActivity) WebBrowserFragment.contextRef.get()).getSupportFragmentManager().findFragmentByTag(lastTab);

            if(webBrowserFragment != null && webBrowserFragment.isVisible()) {
                webBrowserFragment.reloadCurrentPage();
            }
        }

    }

    // settings XML as provided by the page container
    private String retrieveSettingsXml(){
        return PageContainer.retrieveSystemSettings();
    }

    /**
     * Relies on init having set the parser, source and callback fields, since it passes them
     * unchanged to the save task.
     */
    @Override
    public void onSettingsReset() {

        Logger.logDebug(SettingsManager.class.getSimpleName(), "onResetSettingsDBCompleted()");

        new SettingsSaveTask(xmlSource,settingsParser, contactsParser, supportLinksParser, callback).execute();

    }

    /**
     * Public entry for a settings refresh. With a null callback, a pending update flag makes the
     * finished save reload the browser instead of notifying anyone.
     */
    public void updateSystemSettings(SettingsCallback settingsCallback){

        Logger.logDebug(SettingsManager.class.getSimpleName(), "updateSystemSettings()");

        retrieveAndSaveSystemSettings(settingsCallback);

    }

    /**
     * Called from SettingsSaveTask.onPostExecute on the main thread, after all inserts have been
     * attempted.
     */
    public interface SettingsCallback {

        void onSettingsSaved();
    }
}
