/*
 * Dialog in which the user picks a contact from a grid, types a concern, and can add the cached
 * screenshot and one file from storage before ConcernReporter sends it. Submit stays disabled
 * until both hasConcernText and userSelected are true, and the grid listener and the text watcher
 * each check the other's flag. Attaching a file goes through browse, an optional permission
 * request with code 24332, then a picker with code 23452 whose result is size-checked in
 * onActivityResult. Cancel and onSent both remove the fragment through closeChooser. The window is
 * 70% of the screen width in landscape and 90% in portrait.
 */
package com.galrerio.android.dna.WebBrowser.contacts;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;
import com.galrerio.android.dna.WebBrowser.Browser.WebViewHolder;
import com.galrerio.android.dna.util.ConcernReporter;
import com.galrerio.android.dna.util.PermissionDialog;

import java.util.Objects;

public class ReportConcernFragment extends DialogFragment implements PermissionDialog.Callback, ConcernReporter.ConcernCallback {
    /**
     * Set by the concern text watcher; true while the concern field is non-empty.
     */
    private boolean hasConcernText = false;
    private Button submitButton;
    private ImageView screenshotView;
    private Bitmap screenshotBitmap = null;
    private GridView usersGrid;
    /**
     * True while a grid cell is highlighted; together with hasConcernText it decides whether
     * submit is enabled.
     */
    private boolean userSelected = false;
    private CheckBox attachCheckBox;
    private EditText documentPathEdit;
    private EditText yourNameEdit;
    private EditText concernEdit;
    private CheckBox includeScreenshotCheckBox;
    TextView resourcesLinkView;
    private ImageView resourcesLinkIcon;
    /**
     * Contact at the highlighted position, read by submit. It is left set when the cell is
     * deselected, but submit is disabled in that state, so it is only read while a selection is
     * showing.
     */
    private UserEntry selectedUser;
    /**
     * Grid position of the highlighted cell, or -1 when none is highlighted.
     */
    int selectedIndex = -1;
    /**
     * Created on each browse tap and kept so that a denied permission result can show its dialog.
     */
    private PermissionDialog permissionHelper;
    /**
     * Pixel width applied to the dialog window in onStart and onConfigurationChanged.
     */
    private int dialogWidth;
    DisplayMetrics displayMetrics;

    // keeps the path from the "storage" segment on, without the leading slash
    private String toStoragePath(Uri uri) {
        String filePath = uri.getPath();
        // lastIndexOf picks the last "/storage", so for "/document/raw:/storage/emulated/0/a.pdf"
        // start is 14 and the result is "storage/emulated/0/a.pdf"; with no match start is -1 and
        // the whole path, leading slash included, is returned.
        int start = filePath.lastIndexOf("/storage");
        return uri.getPath().substring(start + 1);
    }

    /**
     * Opens the file picker at once when no permission is needed; otherwise onOkClicked requests
     * read access and onRequestPermissionsResult opens the picker on grant.
     */
    private void requestStoragePermission() {

        // Both dialog texts place the browser name between two string resources; PermissionDialog
        // receives them for the denial dialog shown from onRequestPermissionsResult.
        String deniedDialogText = getString(R.string.permissions_dialog_denied_storage_with_do_not_show_again_1) + " "
                + getString(R.string.browser_name) + " "
                + getString(R.string.permissions_dialog_denied_storage_with_do_not_show_again_2);

        String dialogText = getString(R.string.permissions_dialog_denied_storage_1) + " "
                + getString(R.string.browser_name) + " "
                + getString(R.string.permissions_dialog_denied_storage_2);


        permissionHelper = new PermissionDialog(this.getActivity(), this, deniedDialogText, dialogText);
        if (permissionHelper.isPermissionRequired()) {
            onOkClicked();
        } else {
            openFilePicker();
        }
    }

    /**
     * Removes this dialog fragment in a new transaction; cancel and onSent both end the dialog
     * this way.
     */
    private void closeChooser() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * Static, so one value is shared by every instance; openFilePicker sets it to true just before
     * launching the picker.
     */
    public static boolean pendingFilePick = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.report_concern, container, false);

        // Hides any soft keyboard still open over the activity so the dialog opens without it.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        displayMetrics = getResources().getDisplayMetrics();
        // Worked example: a 1080-pixel-wide portrait screen gives (int)(1080 * 0.90) = 972; a
        // 2340-pixel landscape screen gives 1638.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            dialogWidth = (int) (displayMetrics.widthPixels * 0.70);
        else
            dialogWidth = (int) (displayMetrics.widthPixels * 0.90);

        screenshotView = rootView.findViewById(R.id.screenshotImgView);
        resourcesLinkView = rootView.findViewById(R.id.resourcesLinkTxtView);
        resourcesLinkIcon = rootView.findViewById(R.id.resourcesLinkIcon);
        // ORing the flag keeps the existing paint flags and adds an underline.
        resourcesLinkView.setPaintFlags(resourcesLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (AppPreferences.isHelpLinksShown()) {
            resourcesLinkView.setVisibility(View.VISIBLE);
            resourcesLinkIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the link's space in the layout.
            resourcesLinkView.setVisibility(View.INVISIBLE);
            resourcesLinkIcon.setVisibility(View.INVISIBLE);
        }

        // The screenshot is only held here; it is shown and offered for sending once the desktop
        // button is tapped.
        screenshotBitmap = ScreenshotCache.getInstance().getBitmap();

        Button cancelButton = rootView.findViewById(R.id.cancelBtn);
        submitButton = rootView.findViewById(R.id.reportConcernBtn);
        Button browseButton = rootView.findViewById(R.id.browseBtn);
        Button desktopButton = rootView.findViewById(R.id.desktopBtn);
        usersGrid = rootView.findViewById(R.id.usersGridView);
        attachCheckBox = rootView.findViewById(R.id.attachDocCheckBox);
        documentPathEdit = rootView.findViewById(R.id.documentPathEdt);
        yourNameEdit = rootView.findViewById(R.id.yourNameEdt);
        includeScreenshotCheckBox = rootView.findViewById(R.id.includeScreenshotCheckBox);
        concernEdit = rootView.findViewById(R.id.yourConcernEdt);

        // Submit waits for a contact and concern text, the screenshot box waits for the desktop
        // button, and the attachment controls below wait for a file that passes the size check.
        submitButton.setEnabled(false);
        includeScreenshotCheckBox.setEnabled(false);

        // Grid positions are later used as indexes into ConcernReporter.contacts, so the grid must
        // list contacts in that same order.
        ConcernReporter.loadContacts(rootView);
        ConcernReporter.loadConcernInfo(rootView);

        documentPathEdit.setEnabled(false);
        attachCheckBox.setEnabled(false);

        resourcesLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                SafeguardingResourcesFragment srFrag = new SafeguardingResourcesFragment();
                srFrag.show(fm, BrowserConstants.tabsSafeguarding);
            }
        });

        // Toggles a single highlighted contact. Trace: tapping 2 highlights 2; tapping 5 then
        // clears 2 and highlights 5; tapping 5 again clears it and leaves selectedIndex at -1 with
        // submit disabled.
        usersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedUser = ConcernReporter.contacts.get(position);
                try {
                    if (selectedIndex != -1) {
                        // getChildAt counts visible children only; a cell scrolled out of view has
                        // no highlight to clear.
                        View selectedView = usersGrid.getChildAt(selectedIndex - usersGrid.getFirstVisiblePosition());
                        if (selectedView != null)
                            selectedView.setBackgroundColor(getResources().getColor(R.color.white));
                        // Any earlier selection is dropped first, so submit stays off until the
                        // new cell is highlighted below.
                        userSelected = false;
                        submitButton.setEnabled(false);
                        if (selectedIndex == position) {
                            selectedIndex = -1;
                            return;
                        }
                    }
                    selectedIndex = position;
                    view.setBackgroundColor(getResources().getColor(R.color.userSelectedColour));
                    userSelected = true;
                    // Submit is enabled only when a concern has already been typed.
                    if (hasConcernText)
                        submitButton.setEnabled(true);
                } catch (Exception e) {
                    // A failure while highlighting is logged, and the tap is otherwise ignored.
                    e.printStackTrace();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web view is resumed before the dialog goes away, here and on submit.
                if (WebViewHolder.getInstance().getWebView() != null)
                    WebViewHolder.getInstance().getWebView().onResume();        // resume the web view

                closeChooser();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WebViewHolder.getInstance().getWebView() != null)
                    WebViewHolder.getInstance().getWebView().onResume();        // resume the web view

                // selectedUser is set whenever submit is enabled, because enabling needs
                // userSelected, which is only set after a cell is chosen.
                String toUserId = selectedUser.getId();
                String toUserName = selectedUser.getName();
                String yourName = yourNameEdit.getText().toString();
                String concern = concernEdit.getText().toString();
                boolean requiresScreenshot = includeScreenshotCheckBox.isChecked();
                boolean requiresFileSend = attachCheckBox.isChecked();
                // This fragment is passed as the ConcernCallback, so the dialog stays open after
                // submit until ConcernReporter calls onSent.
                ConcernReporter.reportConcern(requiresFileSend, requiresScreenshot, ReportConcernFragment.this, toUserId, concern, yourName, toUserName);
            }
        });
       browseButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                requestStoragePermission();
           }
        });

        desktopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached bitmap is shown and the include box is enabled and ticked; unticking
                // it later keeps the image on screen, but reportConcern then receives false.
                screenshotView.setImageBitmap(screenshotBitmap);
                includeScreenshotCheckBox.setEnabled(true);
                includeScreenshotCheckBox.setChecked(true);
            }
        });

        concernEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only emptiness is tested, so a concern made only of spaces still counts as text.
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    hasConcernText = true;
                    if (userSelected)
                        submitButton.setEnabled(true);
                } else {
                    hasConcernText = false;
                    submitButton.setEnabled(false);
                }


            }
        });

        // Back presses and taps outside do not dismiss the dialog; only cancel and onSent close
        // it.
        setCancelable(false);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 23452 is the request code used by openFilePicker; other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 23452) {
            // The URI and its derived path are stored on ConcernReporter before the size check and
            // are not reset here when the file is rejected.
            ConcernReporter.fileUri = data.getData();
            if (ConcernReporter.fileUri != null) {
                ConcernReporter.filePath = toStoragePath(ConcernReporter.fileUri);

                if (ConcernReporter.isFileSizeAllowed()) {
                    documentPathEdit.setText(ConcernReporter.filePath);
                    attachCheckBox.setEnabled(true);
                    attachCheckBox.setChecked(true);
                } else { //file is too big
                    documentPathEdit.setText("");
                    attachCheckBox.setEnabled(false);
                    attachCheckBox.setChecked(false);

                    ConcernReporter.showFileLimitDialog(getActivity());
                }
            } else {
                // A pick without a URI leaves the path field showing an invalid-attachment message
                // and the attach box disabled, with its checked state unchanged.
                documentPathEdit.setText(R.string.ui_report_concern_part_3_invalid_attachment);
                attachCheckBox.setEnabled(false);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        boolean storagePermissionAccepted = true;
        switch (permsRequestCode) {
            // 24332 is the code used by onOkClicked.
            case 24332:

                // An interrupted request delivers empty arrays and is ignored; otherwise only the
                // first result is read because only one permission is requested.
                if (grantResults.length == 0)
                    break;
                storagePermissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (storagePermissionAccepted) {
                    openFilePicker();
                } else {
                    // shouldShowRequestPermissionRationale returns false once the user has chosen
                    // not to be asked again; the flag is passed on to the helper's dialog.
                    boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                    permissionHelper.showDialog(showRationale);
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The height wraps the content; requireNonNull throws if the dialog has no window.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Also called directly from requestStoragePermission. It requests only read storage access,
     * and the result returns to onRequestPermissionsResult under 24332.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onOkClicked() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        requestPermissions(permissions, 24332);
    }

    @Override
    public void onOpenSettingsClicked() {
        // Opens this app's system details screen so the user can grant storage access by hand.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", App.applicationContext.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Any MIME type is accepted and the choice goes through the system chooser; the result returns
     * to onActivityResult under 23452.
     */
    private void openFilePicker() {
        pendingFilePick = true;
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("*/*");
        Intent intentPicker = Intent.createChooser(getContentIntent, "Choose a file");
        startActivityForResult(intentPicker, 23452);
    }

    @Override
    public void onSent() {
        // ConcernReporter calls this hook, and the dialog is closed in response.
        closeChooser();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the fragment survives a configuration change, onStart does not run again, so the
        // width is recomputed from the new metrics and applied here.
        super.onConfigurationChanged(newConfig);
        displayMetrics = getResources().getDisplayMetrics();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            dialogWidth = (int) (displayMetrics.widthPixels * 0.70);
        else
            dialogWidth = (int) (displayMetrics.widthPixels * 0.90);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
