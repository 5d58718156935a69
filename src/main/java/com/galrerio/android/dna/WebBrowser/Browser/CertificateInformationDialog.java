/*
 * Shows the details of a certificate in a dialog that closes only through its close button: who it
 * was issued to and by, and when it starts and expires. onCreateView reads these fields from the
 * argument bundle under the same keys CertificateErrorDialog sends. It colours the header green or
 * red from the header-colour argument, and in the red case it also shows the securityWarning text.
 * Both dates are passed through BookmarkUtils.parseDate before display. The width follows the same
 * rule as the error dialog: 70% of the screen width in landscape and 90% otherwise, applied in
 * onStart and again on a configuration change.
 */
package com.galrerio.android.dna.WebBrowser.Browser;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.util.BookmarkUtils;

public class CertificateInformationDialog extends DialogFragment {

    DisplayMetrics displayMetrics;
    private int dialogWidth;

    private String issuedByCommonName, issuedByOrganisation, issuedByOrganisationalUnit;
    private String issuedToCommonName, issuedToOrganisation, issuedToOrganisationalUnit;
    private String validOn, expiresOn, headerColour;


    /**
     * When this dialog was shown from the error dialog's child manager, this removes it from that
     * manager only, so the error dialog underneath stays.
     */
    private void dismissDialog() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ssl_certificate_information_dialog, container, false);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        displayMetrics = getResources().getDisplayMetrics();
        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
            dialogWidth = (int) (displayMetrics.widthPixels * 0.7);
        } else {
            dialogWidth = (int) (displayMetrics.widthPixels * 0.9);
        }

        // Keys absent from the bundle leave their fields null, and TextView shows null as empty
        // text.
        Bundle b = getArguments();
        if (b != null) {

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
        LinearLayout headerLayout = view.findViewById(R.id.header);

        TextView securityWarningTxtView = view.findViewById(R.id.securityWarning);

        // Only the exact string "green" gives the green header; any other value gives the red
        // header plus the warning text.
        if(headerColour.equals("green")) {
            headerLayout.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
        } else {
            headerLayout.setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));

            // The warning is read straight from the bundle because only the red case needs it.
            String securityWarning = null;
            if (b != null) {
                securityWarning = b.getString("securityWarning");
            }

            // The view is made visible only here, so in the green case it keeps whatever
            // visibility the layout gives it.
            if(securityWarningTxtView != null) {
                securityWarningTxtView.setVisibility(View.VISIBLE);
                securityWarningTxtView.setText(securityWarning);
            }
        }

        // The "issued to" fields go to the ids without a suffix, and the "issued by" fields go to
        // the ids ending in "By".
        final TextView issuedToCommonNameTxtView = view.findViewById(R.id.commonName);
        final TextView issuedToOrganisationTxtView = view.findViewById(R.id.organisation);
        final TextView issuedToOrgUnitTxtView = view.findViewById(R.id.organisationalUnit);

        final TextView issuedByCommonNameTxtView = view.findViewById(R.id.commonNameBy);
        final TextView issuedByOrganisationTxtView = view.findViewById(R.id.organisationBy);
        final TextView issuedByOrgUnitTxtView = view.findViewById(R.id.organisationalUnitBy);

        final TextView validOnTxtView = view.findViewById(R.id.beginsOn);
        final TextView expiresOnTxtView = view.findViewById(R.id.expiresOn);

        issuedToCommonNameTxtView.setText(issuedToCommonName);
        issuedToOrganisationTxtView.setText(issuedToOrganisation);
        issuedToOrgUnitTxtView.setText(issuedToOrganisationalUnit);

        issuedByCommonNameTxtView.setText(issuedByCommonName);
        issuedByOrganisationTxtView.setText(issuedByOrganisation);
        issuedByOrgUnitTxtView.setText(issuedByOrganisationalUnit);

        // Raw date strings from the arguments are turned into display text by parseDate before
        // they are shown.
        String validOnString = BookmarkUtils.parseDate(validOn);
        String expiryDateString = BookmarkUtils.parseDate(expiresOn);

        validOnTxtView.setText(validOnString);
        expiresOnTxtView.setText(expiryDateString);


        // Closing only removes this dialog and calls no callback, so the user returns to the error
        // dialog beneath, if there is one.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CertificateInformationDialog.this.dismissDialog();
            }
        });

        // Back press and outside touches don't close the dialog, so the close button is the only
        // way out.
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
