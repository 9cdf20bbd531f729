/*
 * Offers two actions for the car whose id arrives under the "ID" key, each shown only when its bit
 * in the car's getV4 value is set. Bit 1 enables the upgrade action and bit 2 enables the server
 * switch. Upgrade disables its button and starts a keyed "upgrade" request. Switching sends an SMS
 * command and finishes the ContainerActivity with the id in the result intent. The id is restored
 * from saved state in onCreateView and written back in onSaveInstanceState.
 */
package ru.lanmezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SwitchServerFragment extends Fragment implements View.OnClickListener {
	static final int DO_PERMISSION = 1;
	int id;
	View vSwitch;
	View vUpgrade;

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.upgrade) {
			// Nothing in this class enables the button again afterward.
			vUpgrade.setEnabled(false);
			WebSocketManager.KeyedRequest request = new WebSocketManager.KeyedRequest("upgrade", id, null);
			request.start();
		}
		if (view.getId() == R.id.switch_server) {
			SmsSender.sendSms(getActivity(), id, 0, null, "SERVER v5.telematics.example");
			ContainerActivity act = (ContainerActivity) getActivity();
			Intent i = new Intent();
			i.putExtra("ID", id);
			// ContainerActivity is assumed to host this fragment, because the cast fails
			// otherwise.
			act.finishWithResult(i);

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.switch_server, container, false);
		if (savedInstanceState != null) {
			// Must run before CarState.get(id) below, so that a recreated fragment reads the right
			// car.
			setArgs(savedInstanceState);
		}
		vUpgrade = view.findViewById(R.id.upgrade);
		vSwitch = view.findViewById(R.id.switch_server);
		vUpgrade.setOnClickListener(this);
		vSwitch.setOnClickListener(this);

		int min_v = CarState.get(id).getV4();
		// For example, a value of 2 hides upgrade and shows switch, 3 shows both, and 0 hides
		// both.
		if ((min_v & 2) == 0) vSwitch.setVisibility(View.GONE);
		if ((min_v & 1) == 0) vUpgrade.setVisibility(View.GONE);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The help item finishes with the same result intent as a switch, but sends no SMS.
		if (item.getItemId() == R.id.action_help) {
			ContainerActivity act = (ContainerActivity) getActivity();
			Intent i = new Intent();
			i.putExtra("ID", id);
			act.finishWithResult(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("ID", id);
	}

	void setArgs(Bundle arg) {
		// Bundle.getInt returns 0 when "ID" is missing.
		id = arg.getInt("ID");
	}

	@Override
	public void setArguments(Bundle arg) {
		super.setArguments(arg);
		setArgs(arg);
	}
}
