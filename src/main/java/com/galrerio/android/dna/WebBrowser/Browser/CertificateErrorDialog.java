/*
 * Shows a dialog about a certificate error and reports the user's choice to the fragment set as
 * its target. onCreateView reads the error message and certificate fields from the argument
 * bundle. It wires the confirm and close buttons to the callback's proceed and cancel, each
 * followed by removal of this fragment. The underlined link opens CertificateInformationDialog as
 * a child with the same fields. The dialog width is 70% of the screen width in landscape and 90%
 * otherwise. It is computed in onCreateView, applied to the window in onStart, and both steps are
 * redone on a configuration change.
 */
package com.galrerio.android.dna.WebBrowser.Browser;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.galrerio.android.dna.R;

public class CertificateErrorDialog extends DialogFragment {

    /**
     * Target fragment cast to the callback interface in onCreateView, so whoever shows this dialog
     * has to set the target fragment first.
     */
    private CertificateErrorCallback callback;

    /**
     * The confirm button calls proceed and the close button calls cancel, and this dialog removes
     * itself after either call.
     */
    public interface CertificateErrorCallback {
        void proceed();
        void cancel();
    }

    DisplayMetrics displayMetrics;
    /**
     * Window width in pixels; it is kept in a field because onCreateView computes it and onStart
     * applies it later.
     */
    private int dialogWidth;

    /**
     * Filled from the argument bundle; a missing key leaves the field null, and a missing bundle
     * leaves all of them null.
     */
    private String errorMessage;
    private String issuedByCommonName, issuedByOrganisation, issuedByOrganisationalUnit;
    private String issuedToCommonName, issuedToOrganisation, issuedToOrganisationalUnit;
    private String validOn, expiresOn, headerColour;


    /**
     * Removes this fragment with its own transaction on the manager it belongs to; commit
     * schedules the removal instead of running it at once.
     */
    private void dismissDialog() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ssl_certificate_error_dialog, container, false);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        displayMetrics = getResources().getDisplayMetrics();
        // The cast truncates, e.g. a 1080 px wide portrait screen gives 972 and a 2340 px
        // landscape screen gives 1638.
        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
            dialogWidth = (int) (displayMetrics.widthPixels * 0.7);
        } else {
            dialogWidth = (int) (displayMetrics.widthPixels * 0.9);
        }

        // A target that doesn't implement the interface fails here, with a clearer message, rather
        // than later on a button click.
        try {
            this.callback = (CertificateErrorCallback) getTargetFragment();
        } catch (ClassCastException err){
            throw new ClassCastException("Calling fragment must implement Callback interface");
        }

        // These keys have to match the keys used by whoever builds the arguments, and the same
        // keys are forwarded to the information dialog below.
        Bundle b = getArguments();
        if (b != null) {
            errorMessage = b.getString("error_message");
            issuedByCommonName = b.getString("issuedBy_CN");
            issuedByOrganisation = b.getString("issuedBy_O");
            issuedByOrganisationalUnit = b.getString("issuedBy_OU");
            issuedToCommonName = b.getString("issuedTo_CN");
            issuedToOrganisation = b.getString("issuedTo_O");
            issuedToOrganisationalUnit = b.getString("issuedTo_OU");
            validOn = b.getString("validOn");
            expiresOn = b.getString("expiresOn");
            headerColour = b.getString("certificateInformationHeaderColour");
        }

        final Button closeBtn = view.findViewById(R.id.closeBtn);
        final TextView certificateInfoTxtView = view.findViewById(R.id.certificateInformationTxtView);
        final Button confirmBtn = view.findViewById(R.id.confirmBtn);
        final TextView viewSecurityCertificateTxtView = view.findViewById(R.id.viewSecurityCertificateTxtView);
        // OR-ing the underline flag keeps the view's other paint flags and only adds underlining,
        // so the text reads as a link.
        viewSecurityCertificateTxtView.setPaintFlags(viewSecurityCertificateTxtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        certificateInfoTxtView.setText(errorMessage);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the removal is scheduled, so the target hears the
                // choice while this dialog is still attached.
                callback.proceed();
                CertificateErrorDialog.this.dismissDialog();
            }
        });

        // Opens the information dialog on top with the same certificate fields and this dialog's
        // message as its warning; this dialog stays open underneath.
        viewSecurityCertificateTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle b = new Bundle();
                b.putString("issuedBy_CN", issuedByCommonName);
                b.putString("issuedBy_O", issuedByOrganisation);
                b.putString("issuedBy_OU", issuedByOrganisationalUnit);
                b.putString("issuedTo_CN", issuedToCommonName);
                b.putString("issuedTo_O", issuedToOrganisation);
                b.putString("issuedTo_OU", issuedToOrganisationalUnit);
                b.putString("validOn", validOn);
                b.putString("expiresOn", expiresOn);
                b.putString("certificateInformationHeaderColour", headerColour);
                // The information dialog shows this text only when the header colour is not
                // "green".
                b.putString("securityWarning", errorMessage);

                CertificateInformationDialog certificateInformationDialog = new CertificateInformationDialog();

                certificateInformationDialog.setArguments(b);
                // Using the child fragment manager makes the information dialog belong to this
                // fragment, so closing it removes only the information dialog.
                certificateInformationDialog.show(getChildFragmentManager(), BrowserConstants.sslCertificate);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.cancel();
                CertificateErrorDialog.this.dismissDialog();
            }
        });

        // Back press and outside touches don't close the dialog, so the user leaves through one of
        // the two buttons.
        setCancelable(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window can be null until the dialog has been created, hence the guard.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        displayMetrics = getResources().getDisplayMetrics();
        if ( getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            dialogWidth = (int) (displayMetrics.widthPixels * 0.7);
        } else {
            dialogWidth = (int) (displayMetrics.widthPixels * 0.9);
        }

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

}
