/*
 * Shows the terms text with clickable links and an accept button. Accepting sets the term flag in
 * SettingsStore and saves it before reporting RESULT_OK. Without a target fragment, the result
 * goes to the activity, which then backs out. With one, the result goes to the target fragment and
 * the back stack is popped.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TermFragment extends Fragment implements View.OnClickListener {

	FrameScrollView scrollView;

	@Override
	public void onClick(View v) {
		// The flag is stored and saved before any result is delivered, so the receiver sees it
		// already persisted.
		SettingsStore.get().setTerm(true);
		SettingsStore.save();
		if (getTargetFragment() == null) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().onBackPressed();
		} else {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scrollView = (FrameScrollView) inflater.inflate(R.layout.fragment_term, container, false);
		TextView tvTerm = (TextView) scrollView.findViewById(R.id.tvTerm);
		tvTerm.setText(R.string.terms);
		// Makes the links embedded in the terms text respond to taps.
		tvTerm.setMovementMethod(LinkMovementMethod.getInstance());
		getActivity().setTitle(R.string.title_dialog_term);
		scrollView.findViewById(R.id.accept).setOnClickListener(this);
		return scrollView;
	}

}
