package com.galrerio.android.dna.WebBrowser.reportconcern;

import a.i.a.c_2;
import a.i.a.i;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;
import com.galrerio.android.dna.WebBrowser.Browser.WebViewHolder;
import com.galrerio.android.dna.WebBrowser.reportconcern.UserEntry;
import com.galrerio.android.dna.util.ConcernReporter;

import java.util.Objects;

/*Shows the contacts who can be alerted on report concern*/
@SuppressWarnings("all")
public class ReportConcernContacts extends c_2 implements ConcernReporter.ConcernCallback {

    DisplayMetrics displayMetrics;
    Button submitBtn;
    Button backBtn;
    private GridView usersGrid;
    String name;
    String details;
    private UserEntry selectedUser;
    /**
     * -1 means no contact is selected. Submit stays disabled in that state, which keeps
     * selectedUser valid whenever submit can be pressed.
     */
    int selectedPosition = -1;
    private int dialogWidth;
    String documentPath;
    boolean documentPathInclude;
    boolean screenshotIncluded;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report_concern_small_screen_contacts, container, false);
        j().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        /*to change the dialog size*/
        displayMetrics = B().getDisplayMetrics();
        if(B().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            dialogWidth = (int) (displayMetrics.widthPixels*0.7);
        }
        else{
            dialogWidth = (int) (displayMetrics.widthPixels*0.9);
        }
        /*to change the dialog size*/

        //declarations start
        EditText detailsEditText = v.findViewById(R.id.detailsEditText);
        submitBtn = v.findViewById(R.id.submitBtn);
        backBtn = v.findViewById(R.id.backBtn);
        usersGrid = v.findViewById(R.id.usersGridView);
        //declarations end

        name = o().getString("name");
        details = o().getString("details");

        documentPath = o().getString("document");
        documentPathInclude = o().getBoolean("attachDocument", false);
        screenshotIncluded = o().getBoolean("screenshot", false);

        // Stays disabled until a contact is picked in the grid, because the click handler reads
        // selectedUser.
        submitBtn.setEnabled(false);
        ConcernReporter.loadContacts(v);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //resume webview
                if(WebViewHolder.getInstance().getWebView() != null) {
                    WebViewHolder.getInstance().getWebView().onResume();
                }

                String username = selectedUser.getUserName();
                String userId = selectedUser.getId();

                // Dismissal is left to onSent(), so this dialog stays open until ConcernReporter
                // reports completion.
                ConcernReporter.reportConcern(documentPathInclude, screenshotIncluded, ReportConcernContacts.this, username, details, name, userId);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("details", details);
                bundle.putString("name", name);
                // These keys match the ones ReportConcernAttachments reads to restore its
                // checkboxes, path and screenshot preview.
                bundle.putBoolean("backBtnCalledFromRecipients", true);
                bundle.putBoolean("screenshotIncluded", screenshotIncluded);
                bundle.putString("documentPath", documentPath);
                bundle.putBoolean("documentPathInclude", documentPathInclude);

                // The preview is restored only if the screenshot was included. The bitmap itself
                // is fetched again from ScreenshotProvider.
                if (screenshotIncluded) {
                    bundle.putBoolean("displayScreenshotImage", true);
                } else {
                    bundle.putBoolean("displayScreenshotImage", false);
                }
                if (documentPathInclude) {
                    bundle.putBoolean("showDocumentPath", true);
                } else {
                    bundle.putBoolean("showDocumentPath", false);
                }

                i v = v();
                ReportConcernAttachments rc = new ReportConcernAttachments();
                rc.m(bundle);
                rc.a(v, BrowserConstants.tagRcAttachments);
                n0();
            }
        });

        usersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Assigned before the deselect check, so after a deselect selectedUser still
                // points at the tapped contact while submit is disabled.
                selectedUser = ConcernReporter.contacts.get(i);
                try {
                    if (selectedPosition != -1) {
                        // getChildAt takes a visible-child index while selectedPosition is an
                        // adapter index. After scrolling it can return null; the resulting
                        // exception is caught and printed.
                        usersGrid.getChildAt(selectedPosition).setBackgroundColor(B().getColor(R.color.white));
                        submitBtn.setEnabled(false);
                        // Tapping the selected contact again clears the selection and leaves
                        // submit disabled.
                        if (selectedPosition == i) {//deselect
                            selectedPosition = -1;
                            return;
                        }
                    }
                    selectedPosition = i;
                    view.setBackgroundColor(B().getColor(R.color.userSelectedColour));
                    submitBtn.setEnabled(true);
                }
                 catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return v;
    }

    @Override
    public void a0() {
        super.a0();
        /*to change the dialog size*/
        Dialog d = o0();
        if (d != null){
            Objects.requireNonNull(d.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        /*to change the dialog size*/
    }

    @Override
    public void onSent() {
        n0();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        /*to change the dialog size*/
        displayMetrics = B().getDisplayMetrics();
        if(B().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            dialogWidth = (int) (displayMetrics.widthPixels*0.7);
        }
        else{
            dialogWidth = (int) (displayMetrics.widthPixels*0.9);
        }

        Dialog d = o0();
        if (d != null){
            Objects.requireNonNull(d.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        /*to change the dialog size*/
    }
}
