/*
 * Dialog that lists safeguarding resources, filled by ConcernReporter.loadResourceList with the
 * activity and this fragment's manager. Its window is sized like the report dialog: 70% of the
 * screen width in landscape and 90% in portrait, set on start and again on configuration changes.
 * When its view is destroyed it resumes the shared web view.
 */
package com.galrerio.android.dna.WebBrowser.contacts;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.WebViewHolder;
import com.galrerio.android.dna.util.ConcernReporter;

import java.util.Objects;

public class SafeguardingResourcesFragment extends DialogFragment {
    private int dialogWidth;
    DisplayMetrics displayMetrics;

    @Override
    public void onDestroyView() {
        // Resuming here, not in a button handler, covers any way the dialog is closed.
        super.onDestroyView();

        if(WebViewHolder.getInstance().getWebView()!=null)
            WebViewHolder.getInstance().getWebView().onResume();        // resume the web view
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.safeguarding_resources, container, false);

        displayMetrics = getResources().getDisplayMetrics();
        // On a 720-pixel portrait screen this gives (int)(720 * 0.90) = 648 pixels.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            dialogWidth = (int)(displayMetrics.widthPixels * 0.70);
        else
            dialogWidth = (int)(displayMetrics.widthPixels * 0.90);

        ListView resourcesList = rootView.findViewById(R.id.sg_resources_list);
        ConcernReporter.loadResourceList(resourcesList, getActivity(), getFragmentManager());
        return rootView;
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputed from the new metrics because onStart is not rerun when the fragment survives
        // the change.
        displayMetrics = getResources().getDisplayMetrics();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            dialogWidth = (int)(displayMetrics.widthPixels * 0.70);
        else
            dialogWidth = (int)(displayMetrics.widthPixels * 0.90);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
