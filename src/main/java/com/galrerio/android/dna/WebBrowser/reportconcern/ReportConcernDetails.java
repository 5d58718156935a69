/*
 * First step of the report dialogs, where the user describes the concern. It opens with no
 * arguments, or with "details" when coming back from ReportConcernAboutYou. In that case the text
 * is restored. Next rejects blank input with a toast and keeps this dialog open. Otherwise it
 * passes the trimmed text to ReportConcernAboutYou, shows that dialog and dismisses this one.
 * Cancel dismisses without opening another step, which ends the flow and discards the text. The
 * width rule used by the other steps is applied here too.
 */
package com.galrerio.android.dna.WebBrowser.reportconcern;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galrerio.android.dna.App;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;

import java.util.Objects;

@SuppressWarnings("all")
public class ReportConcernDetails extends DialogFragment {

    EditText detailsEdit;
    Button nextBtn;
    Button cancelBtn;
    DisplayMetrics displayMetrics;
    private int dialogWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report_concern_small_screen_details, container, false);
        // Unlike the other steps, this one hides the keyboard through InputMethodManager using the
        // activity's window token. HIDE_NOT_ALWAYS leaves a keyboard that was shown with
        // SHOW_FORCED on screen.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        /*to change the dialog size*/
        displayMetrics = getResources().getDisplayMetrics();
        // The width is 70% of the screen in landscape and 90% in portrait. It is applied in onStart()
        // once the dialog window exists.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            dialogWidth = (int) (displayMetrics.widthPixels*0.7);
        }
        else{
            dialogWidth = (int) (displayMetrics.widthPixels*0.9);
        }
        /*to change the dialog size*/

        //declarations start
        detailsEdit = v.findViewById(R.id.detailsEditText);
        nextBtn = v.findViewById(R.id.nextBtn);
        cancelBtn = v.findViewById(R.id.cancelBtn);
        //declarations end

        if(getArguments()!=null) {
            String details = getArguments().getString("details");
            if(details!=null) {
                detailsEdit.setText(details);
            }
        }

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field, or one of spaces only, is rejected.
                if(detailsEdit.getText().toString().trim().isEmpty()){
                    // The application context is used for the toast. The dialog stays open so that
                    // the user can fill in the field.
                    Toast.makeText(App.applicationContext, getResources().getString(R.string.toast_details_field_cannot_be_empty), Toast.LENGTH_LONG).show();
                }
                else {
                    Bundle details_args = new Bundle();
                    // Only the details go forward, so ReportConcernAboutYou starts with an empty
                    // name field after this step.
                    details_args.putString("details", detailsEdit.getText().toString().trim());
                    FragmentManager fragmentManager = getFragmentManager();
                    ReportConcernAboutYou rc = new ReportConcernAboutYou();
                    rc.setArguments(details_args);
                    rc.show(fragmentManager, BrowserConstants.tagRcName);
                    dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is passed on, so the entered text is lost and no other report dialog
                // stays open.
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
        if (d != null){
            Objects.requireNonNull(d.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        /*to change the dialog size*/
    }

    /**
     * Runs only when the activity handles the change itself. The width is recomputed from the new
     * metrics and applied to the open window.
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
