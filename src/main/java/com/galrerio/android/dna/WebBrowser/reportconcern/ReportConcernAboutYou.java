/*
 * Second step of the report dialogs, where the user enters a name. The details text from the
 * previous step is carried along unchanged. Each step is a new DialogFragment instance that gets
 * its state only from its arguments bundle. Next passes the details and the trimmed name to
 * ReportConcernAttachments, and Back passes only the details to ReportConcernDetails. In both
 * cases the next dialog is shown before this one is dismissed. The dialog width is computed in
 * onCreateView(), applied in onStart() and recomputed on configuration changes.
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
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;

import java.util.Objects;

public class ReportConcernAboutYou extends DialogFragment{

    EditText nameEdit;
    Button nextBtn;
    Button backBtn;
    /**
     * The text written in the details step. It is never edited here, only passed forward or back
     * so that neither neighbouring step loses it.
     */
    String details;
    DisplayMetrics displayMetrics;
    private int dialogWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reportconcern_small_screen_about_you, container, false);
        // Keeps the soft keyboard hidden when this step opens, even though it has a text field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        /*to change the dialog size*/
        displayMetrics = getResources().getDisplayMetrics();
        // 70% of the screen width in landscape, 90% in portrait; applied in onStart().
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            dialogWidth = (int) (displayMetrics.widthPixels*0.7);
        }
        else{
            dialogWidth = (int) (displayMetrics.widthPixels*0.9);
        }
        /*to change the dialog size*/

        nameEdit = v.findViewById(R.id.titleEditText);
        nextBtn = v.findViewById(R.id.nextBtn);
        backBtn = v.findViewById(R.id.backBtn);

        // Arguments are read without a null check, so this dialog must always be created with a
        // bundle. Both callers in this package supply one with "details".
        details = getArguments().getString("details");
        String name = getArguments().getString("name");

        // The name is present only when returning from the attachments step. On the first arrival
        // from the details step there is no "name" key, so the field starts empty.
        if(name!=null) {
            nameEdit.setText(name);
        }

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle name_args = new Bundle();
                name_args.putString("details", details);
                // The name is trimmed but not validated, so an empty name is passed forward as "".
                name_args.putString("name", nameEdit.getText().toString().trim());
                FragmentManager fragmentManager = getFragmentManager();
                ReportConcernAttachments rc = new ReportConcernAttachments();
                rc.setArguments(name_args);
                rc.show(fragmentManager, BrowserConstants.tagRcAttachments);
                // The next dialog is shown first and this one dismissed afterwards. The fragment
                // manager is read while this fragment is still attached.
                dismiss();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                Bundle details_args = new Bundle();
                // Only the details go back. Moving forward again from the details step therefore
                // opens this step with an empty name field.
                details_args.putString("details",details);
                ReportConcernDetails rc = new ReportConcernDetails();
                rc.setArguments(details_args);
                rc.show(fragmentManager, BrowserConstants.tagRcDetails);
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        /*to change the dialog size*/
        Dialog d = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and then there is no
        // window to size.
        if (d != null){
            // requireNonNull throws if the dialog has no window, rather than failing silently.
            Objects.requireNonNull(d.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        /*to change the dialog size*/
    }

    /**
     * Called only when the activity handles the configuration change itself instead of being
     * recreated. The width is then recomputed from the new screen metrics and applied at once.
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
