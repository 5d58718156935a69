/*
 * Third step of the report dialogs, where a document chosen through the system file chooser and/or
 * the cached screenshot is attached. It receives the name and details from ReportConcernAboutYou.
 * Next sends those, the document path, and an "attachDocument" and a "screenshot" flag to
 * ReportConcernContacts. Back returns the name and details to ReportConcernAboutYou. When
 * ReportConcernContacts reopens this step through its Back button, the
 * "backBtnCalledFromRecipients" flag makes onCreateView restore the checkbox states, path and
 * preview from the bundle. State also crosses dialogs through static fields: the chosen file in
 * ConcernReporter.fileUri and filePath, the pendingFilePick flag on ReportConcernFragment, and the
 * two public static flags declared here.
 */
package com.galrerio.android.dna.WebBrowser.reportconcern;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;
import com.galrerio.android.dna.WebBrowser.contacts.ReportConcernFragment;
import com.galrerio.android.dna.WebBrowser.contacts.ScreenshotCache;
import com.galrerio.android.dna.util.ConcernReporter;

import java.util.Objects;

@SuppressWarnings("all")
public class ReportConcernAttachments extends DialogFragment {

    DisplayMetrics displayMetrics;
    Button nextBtn;
    Button backBtn;
    Button browseBtn;
    EditText documentPathEdit;
    CheckBox attachDocCheckBox;
    CheckBox includeScreenshotCheckBox;
    private ImageView screenshotImgView;
    Button desktopBtn;
    String name;
    private String details;
    /**
     * The bitmap is read from ScreenshotCache in onCreateView. It is only displayed when the
     * desktop button is pressed or when the preview is restored from the recipients step.
     */
    private Bitmap screenshotBitmap = null;
    private int dialogWidth;
    /**
     * Static, so the value outlives this dialog and is shared by every instance. It is set to true
     * by the desktop button and is never reset in this class.
     */
    public static boolean screenshotSelected = false;
    /**
     * Set to true by Next whenever the path field has text, even if the attach box is unchecked.
     * It is never reset to false in this class.
     */
    public static boolean documentAttached = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report_concern_small_screen_attachments , container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        /*to change the dialog size*/
        displayMetrics = getResources().getDisplayMetrics();
        // Landscape uses 70% of the screen width and portrait 90%, e.g. a 1080 px wide portrait
        // screen gives a 972 px dialog. onStart() applies the value once the dialog exists.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            dialogWidth = (int) (displayMetrics.widthPixels*0.7);
        }
        else{
            dialogWidth = (int) (displayMetrics.widthPixels*0.9);
        }
        /*to change the dialog size*/

        //declarations start
        EditText detailsEditText = v.findViewById(R.id.detailsEditText);
        nextBtn = v.findViewById(R.id.nextBtn);
        backBtn = v.findViewById(R.id.backBtn);
        browseBtn = v.findViewById(R.id.browseBtn);
        desktopBtn = v.findViewById(R.id.desktopBtn);
        attachDocCheckBox = v.findViewById(R.id.attachDocCheckBox);
        documentPathEdit = v.findViewById(R.id.documentPathEdt);
        includeScreenshotCheckBox = v.findViewById(R.id.includeScreenshotCheckBox);
        screenshotImgView = v.findViewById(R.id.screenshotImgView);
        screenshotBitmap = ScreenshotCache.getInstance().getBitmap();
        //declarations end
        attachDocCheckBox.setEnabled(false);
        includeScreenshotCheckBox.setEnabled(false);
        documentPathEdit.setEnabled(false);

        name = getArguments().getString("name");
        details = getArguments().getString("details");

        // getBoolean defaults to false, so an arrival from ReportConcernAboutYou, whose bundle has
        // no such key, skips the whole restore block.
        if (getArguments().getBoolean("backBtnCalledFromRecipients")) {
            if (getArguments().getBoolean("screenshotIncluded", false)) {
                includeScreenshotCheckBox.setChecked(true);
                includeScreenshotCheckBox.setEnabled(true);
            } else {
                includeScreenshotCheckBox.setChecked(false);
                includeScreenshotCheckBox.setEnabled(false);
            }

            // The bitmap is fetched again from ScreenshotCache above rather than passed in the
            // bundle. Only the flag to show it comes back from the recipients step.
            if (getArguments().getBoolean("displayScreenshotImage", false)) {
                screenshotImgView.setImageBitmap(screenshotBitmap);
            }

            // ReportConcernContacts sets showDocumentPath equal to documentPathInclude. A path
            // whose box was left unchecked is therefore not shown again after coming back.
            if (getArguments().getBoolean("showDocumentPath", false)) {
                // Setting non-empty text fires the TextWatcher, which enables and checks the
                // attach box. The block below then sets the box from documentPathInclude, so it
                // must run after this line.
                documentPathEdit.setText(getArguments().getString("documentPath"));
            }

            if (getArguments().getBoolean("documentPathInclude", false)) {
                attachDocCheckBox.setChecked(true);
                attachDocCheckBox.setEnabled(true);
            } else {
                attachDocCheckBox.setChecked(false);
                attachDocCheckBox.setEnabled(false);
            }
        }
        documentPathEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text leaves the attach box as it is. Clearing the field does not uncheck
                // the box, so callers that clear it also reset the box themselves.
                if (editable.toString().isEmpty()) {

                } else {
                    attachDocCheckBox.setEnabled(true);
                    attachDocCheckBox.setChecked(true);
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle details_arg = new Bundle();
                details_arg.putString("name", name);
                details_arg.putString("details", details);

                // The path is sent even when the attach box is unchecked. The "attachDocument"
                // flag decides whether it is used.
                details_arg.putString("document", documentPathEdit.getText().toString());
                if (!documentPathEdit.getText().toString().isEmpty()){
                    documentAttached = true;
                }
                if (attachDocCheckBox.isChecked()) {
                    details_arg.putBoolean("attachDocument", true);
                } else {
                    details_arg.putBoolean("attachDocument", false);
                }

                // A checked screenshot box means the desktop button was pressed or the inclusion
                // was restored. Only then is the box enabled.
                if (includeScreenshotCheckBox.isChecked()) {
                    details_arg.putBoolean("screenshot", true);
                } else {
                    details_arg.putBoolean("screenshot", false);
                }

                FragmentManager fragmentManager = getFragmentManager();
                ReportConcernContacts rc = new ReportConcernContacts();
                rc.setArguments(details_arg);
                rc.show(fragmentManager, BrowserConstants.tagRcRecipients);
                dismiss();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle name_args = new Bundle();
                name_args.putString("details", details);
                // The name goes back with the details so that ReportConcernAboutYou can prefill
                // its field.
                name_args.putString("name", name);
                FragmentManager fragmentManager = getFragmentManager();
                ReportConcernAboutYou rc = new ReportConcernAboutYou();
                rc.setArguments(name_args);
                rc.show(fragmentManager, BrowserConstants.tagRcName);
                dismiss();
            }
        });

        browseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });

        desktopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the cached screenshot and makes it selectable. The include box is enabled
                // and checked so that Next sends "screenshot" as true by default.
                screenshotImgView.setImageBitmap(screenshotBitmap);
                screenshotSelected = true;
                includeScreenshotCheckBox.setEnabled(true);
                includeScreenshotCheckBox.setChecked(true);
            }
        });

        return v;
    }

    /**
     * The static pending flag is raised before the chooser opens. The request code 23452 must
     * match the check in onActivityResult.
     */
    private void openFilePicker() {
        ReportConcernFragment.pendingFilePick = true;
        Intent intent;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        // The same request code is checked in onActivityResult. The two must match or the
        // result is ignored.
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), 23452);
    }

    /**
     * Returns the URI path from just after the last "/storage" segment, dropping its leading
     * slash. For example, "/x/storage/emulated/0/a.pdf" gives "storage/emulated/0/a.pdf". If
     * "/storage" is absent, lastIndexOf gives -1, so the index becomes 0 and the whole path is
     * returned.
     */
    private String getStoragePath(Uri data) {
        String documentPath = data.getPath();
        return documentPath.substring(documentPath.lastIndexOf("/storage")+1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the field and the attach box unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 23452) {
                // The chosen URI and derived path are stored in static ConcernReporter fields, not
                // in this dialog. isFileSizeAllowed() takes no arguments and is called only after
                // they are set.
                ConcernReporter.fileUri = data.getData();
                if (ConcernReporter.fileUri != null) {
                    ConcernReporter.filePath = getStoragePath(ConcernReporter.fileUri);

                    if(ConcernReporter.isFileSizeAllowed()) {
                        // The TextWatcher already enables and checks the box for non-empty text.
                        // The two explicit calls give the same state.
                        documentPathEdit.setText(ConcernReporter.filePath);
                        attachDocCheckBox.setEnabled(true);
                        attachDocCheckBox.setChecked(true);
                    }
                    else{
                        // Empty text makes the TextWatcher do nothing, so the box has to be
                        // disabled and unchecked explicitly.
                        documentPathEdit.setText("");
                        attachDocCheckBox.setEnabled(false);
                        attachDocCheckBox.setChecked(false);
                        ConcernReporter.showFileLimitDialog(getActivity());
                    }
                }
                else {
                    // A result with no URI shows an error message in the path field. Because that
                    // text is not empty, the TextWatcher enables and checks the attach box, so it
                    // is unchecked and disabled again after the text is set.
                    documentPathEdit.setText(R.string.ui_report_concern_part_3_invalid_attachment);
                    attachDocCheckBox.setEnabled(false);
                    attachDocCheckBox.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        /*to change the dialog size*/
        Dialog d = getDialog();
        if (d != null){
            // Sizing happens here, not in onCreateView(), because the dialog window only exists once the
            // dialog is started. The height wraps the content.
            Objects.requireNonNull(d.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        /*to change the dialog size*/
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs only when the activity handles the change itself. The width is recomputed with the same
     * 70%/90% rule and applied to the live window.
     */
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
