/*
 * Last step of the report dialogs, where the contact to alert is chosen and the report is sent. It
 * unpacks the name, details, document path and the attach and screenshot flags from
 * ReportConcernAttachments. ConcernReporter.loadContacts is given the root view, and grid clicks
 * select one entry from ConcernReporter.contacts at a time. Submit stays disabled until a contact
 * is selected. Submit resumes the WebView, if there is one, and calls
 * ConcernReporter.reportConcern with this fragment as its ConcernCallback. onSent() then closes
 * the dialog. Back rebuilds the bundle that lets ReportConcernAttachments restore its state.
 */
package com.galrerio.android.dna.WebBrowser.reportconcern;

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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;
import com.galrerio.android.dna.WebBrowser.Browser.WebViewHolder;
import com.galrerio.android.dna.WebBrowser.contacts.UserEntry;
import com.galrerio.android.dna.util.ConcernReporter;

import java.util.Objects;

/*Shows the contacts who can be alerted on report concern*/
@SuppressWarnings("all")
public class ReportConcernContacts extends DialogFragment implements ConcernReporter.ConcernCallback {

    DisplayMetrics displayMetrics;
    Button submitBtn;
    Button backBtn;
    private GridView usersGrid;
    String name;
    String details;
    /**
     * Updated on every grid click, including a click that deselects. Submit is disabled after a
     * deselect, so only a user whose cell is highlighted is ever sent.
     */
    private UserEntry selectedUser;
    /**
     * Adapter position of the highlighted contact, or -1 when none is selected.
     */
    int selectedPosition = -1;
    private int dialogWidth;
    String documentPath;
    boolean documentPathInclude;
    boolean screenshotIncluded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report_concern_small_screen_contacts, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        /*to change the dialog size*/
        displayMetrics = getResources().getDisplayMetrics();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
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

        name = getArguments().getString("name");
        details = getArguments().getString("details");

        // May be an empty string when no document was chosen. Whether it is used depends on
        // documentPathInclude.
        documentPath = getArguments().getString("document");
        documentPathInclude = getArguments().getBoolean("attachDocument", false);
        screenshotIncluded = getArguments().getBoolean("screenshot", false);

        // Starts disabled so that Submit cannot run while selectedUser is still null.
        submitBtn.setEnabled(false);
        // Grid clicks index into ConcernReporter.contacts by position, so the grid's items must
        // follow that list's order.
        ConcernReporter.loadContacts(v);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //resume webview
                if(WebViewHolder.getInstance().getWebView() != null) {
                    // The shared WebView is resumed before sending, and only if one is held.
                    WebViewHolder.getInstance().getWebView().onResume();
                }

                String userId = selectedUser.getId();
                String userName = selectedUser.getName();

                // This dialog stays open after the call. It is closed only when ConcernReporter
                // calls onSent().
                ConcernReporter.reportConcern(documentPathInclude, screenshotIncluded, ReportConcernContacts.this, userId, details, name, userName);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("details", details);
                bundle.putString("name", name);
                // Makes ReportConcernAttachments restore its checkboxes, path and preview instead
                // of starting blank.
                bundle.putBoolean("backBtnCalledFromRecipients", true);
                bundle.putBoolean("screenshotIncluded", screenshotIncluded);
                // The path is always passed back, but it is displayed only if showDocumentPath is
                // true.
                bundle.putString("documentPath", documentPath);
                bundle.putBoolean("documentPathInclude", documentPathInclude);

                // The preview is restored only if the screenshot was included. The bitmap itself
                // is fetched again from ScreenshotCache.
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

                FragmentManager fragmentManager = getFragmentManager();
                ReportConcernAttachments rc = new ReportConcernAttachments();
                rc.setArguments(bundle);
                rc.show(fragmentManager, BrowserConstants.tagRcAttachments);
                dismiss();
            }
        });

        usersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // For example, with nothing selected, clicking 3 highlights 3 and enables Submit.
                // Clicking 5 then clears 3, disables Submit, and highlights 5 and enables Submit
                // again. Clicking 5 once more clears it, sets the position to -1 and returns with
                // Submit disabled.
                selectedUser = ConcernReporter.contacts.get(position);
                try {
                    if (selectedPosition != -1) {
                        // getChildAt takes a visible-child index while selectedPosition is an
                        // adapter index; a cell scrolled out of view has no highlight to clear.
                        View selectedView = usersGrid.getChildAt(selectedPosition - usersGrid.getFirstVisiblePosition());
                        if (selectedView != null)
                            selectedView.setBackgroundColor(getResources().getColor(R.color.white));
                        submitBtn.setEnabled(false);
                        // A second click on the highlighted contact leaves nothing selected.
                        if (selectedPosition == position) {//deselect
                            selectedPosition = -1;
                            return;
                        }
                    }
                    selectedPosition = position;
                    view.setBackgroundColor(getResources().getColor(R.color.userSelectedColour));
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
    public void onStart() {
        super.onStart();
        /*to change the dialog size*/
        Dialog d = getDialog();
        if (d != null){
            Objects.requireNonNull(d.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        /*to change the dialog size*/
    }

    @Override
    public void onSent() {
        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        /*to change the dialog size*/
        displayMetrics = getResources().getDisplayMetrics();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            dialogWidth = (int) (displayMetrics.widthPixels*0.7);
        }
        else{
            dialogWidth = (int) (displayMetrics.widthPixels*0.9);
        }

        Dialog d = getDialog();
        if (d != null){
            Objects.requireNonNull(d.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        /*to change the dialog size*/
    }
}
