/*
 * Shows the about screen: it fills in the app version, makes links in the message clickable, and
 * handles two buttons. The terms button swaps the hosting activity to a TermFragment. The install
 * button opens the SMS download through Utils and is shown only when no service answers the SMS
 * intent. onResume repeats that check each time the screen comes back, so the button hides once
 * such a service is installed.
 */
package ru.lanmezo.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

public class AboutFragment extends Fragment implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.terms) {
            TermFragment fragment = new TermFragment();
            // The cast assumes the host is a ContainerActivity, and updateMenu is called only
            // after the fragment has been replaced.
            ContainerActivity activity = (ContainerActivity)getActivity();
            activity.replaceFragment(fragment);
            activity.updateMenu();
        }

        // This id only gets this listener in onResume, and only when the install button is left
        // visible.
        if (view.getId() == R.id.install_sms) {
            Utils.openSmsDownload(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // setTitle is called on the activity, so the about title stays after this fragment is
        // replaced.
        getActivity().setTitle(R.string.about);

        ((TextView)view.findViewById(R.id.version)).setText(getString(R.string.about_version) + ": " + Utils.getAppVersion(getContext()));
        ((TextView)view.findViewById(R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        // Only the terms button is wired here, because the install button's listener depends on
        // the service check in onResume.
        view.findViewById(R.id.terms).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // hide the install button when the SMS service is already present
        Intent smsIntent = new Intent("ru.lanmezo.sms" + ".SMS");
        // A list with at least one entry means some installed service handles the SMS action, so
        // there is nothing to install.
        List<ResolveInfo> list = getContext().getPackageManager().queryIntentServices(smsIntent, 0);
        if (list.size() > 0) {
            getView().findViewById(R.id.install_sms).setVisibility(View.GONE);
        }
        else {
            getView().findViewById(R.id.install_sms).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.install_sms).setOnClickListener(this);
        }
    }
}
