package com.galrerio.android.dna.WebBrowser.reportconcern;

import a.i.a.c_2;
import a.i.a.i;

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
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;

import java.util.Objects;

/**
 * First step of the report-concern flow: collects the concern text and passes it on to
 * ReportConcernAboutYou.
 */
@SuppressWarnings("all")
public class ReportConcernDetails extends c_2 {

    EditText detailsEdit;
    Button nextBtn;
    Button cancelBtn;
    DisplayMetrics displayMetrics;
    private int dialogWidth;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report_concern_small_screen_details, container, false);
        InputMethodManager imm = (InputMethodManager) j().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard that may be open from the page behind when this dialog opens.
        imm.hideSoftInputFromWindow(j().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        /*to change the dialog size*/
        displayMetrics = B().getDisplayMetrics();
        // The width is 70% of the screen in landscape and 90% in portrait. It is applied in a0()
        // once the dialog window exists.
        if(B().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            dialogWidth = (int) (displayMetrics.widthPixels*0.7);
        }
        else{
            dialogWidth = (int) (displayMetrics.widthPixels*0.9);
        }
        /*to change the dialog size*/

        //declarations start
        detailsEdit = (EditText) v.findViewById(R.id.detailsEditText);
        nextBtn = (Button) v.findViewById(R.id.nextBtn);
        cancelBtn = (Button) v.findViewById(R.id.cancelBtn);
        //declarations end

        if(o()!=null) {
            String details = o().getString("details");
            if(details!=null) {
                detailsEdit.setText(details);
            }
        }

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is rejected. Text made only of spaces passes this check and
                // becomes an empty string after trim() below.
                if(detailsEdit.getText().toString().isEmpty()){
                    Toast.makeText(App.applicationContext, B().getString(R.string.toast_details_field_cannot_be_empty), Toast.LENGTH_LONG).show();
                }
                else {
                    Bundle details_args = new Bundle();
                    details_args.putString("details", detailsEdit.getText().toString().trim());
                    i v = v();
                    ReportConcernAboutYou rc = new ReportConcernAboutYou();
                    rc.m(details_args);
                    rc.a(v, BrowserConstants.tagRcName);
                    // Dismissed after the next step is shown, so the flow stays on screen.
                    n0();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel dismisses without passing anything on, so typed details are lost.
                n0();
            }
        });

        return v;
    }

    /**
     * The dialog window exists only after start, so the layout is set here with content-wrapping
     * height.
     */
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
