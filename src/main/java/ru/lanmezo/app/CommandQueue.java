/*
 * Keeps a queue of pending commands for each car id in the shared static map commands, which maps
 * a car id to a CommandMap, and that maps a command code to a CommandEntry. Every method reads or
 * changes the map only inside synchronized (commands). addCommand inserts entries. removeCommand,
 * takeCommandData, handleSmsReply (an SMS reply that matches a pattern) and checkDoneConditions (a
 * done or fail condition that turns true) remove them. Each add or removal sends a local
 * ACTION_COMMANDS_CHANGED broadcast with ID and command once the lock is released.
 * rescheduleRecent schedules UpdateJob for each car that has a command less than ten minutes old.
 */
package ru.lanmezo.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.Date;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CommandQueue {

	// singleton - sorted
	static final SparseArray commands = new SparseArray();

	/**
	 * One queued command. timestamp is the time of insertion in milliseconds. done and failed hold
	 * the last seen result of the command's done and fail conditions. priority stays 0 until
	 * setCommandPriority changes it. extras is the Bundle that takeCommandData hands back.
	 */
	static class CommandEntry {
		long timestamp;
		boolean done;
		boolean failed;
		int priority;
		Bundle extras;
	}
	static class CommandMap extends SparseArray
	{}

	/**
	 * Returns false without a broadcast when the car has no queue or the command is absent.
	 * Otherwise it removes the entry and broadcasts the change.
	 */
	static boolean removeCommand(Context context, int id, int command)
	{
		synchronized (commands) {
			CommandMap q = (CommandMap) commands.get(id);
			if (q == null){
				return false;
			}
			CommandEntry entry = (CommandEntry)q.get(command);
			if (entry == null) {
				return false;
			}
			q.remove(command);
		}
		Intent intent = new Intent(BroadcastActions.ACTION_COMMANDS_CHANGED);
		intent.putExtra("ID", id);
		intent.putExtra("command", command);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		return true;
	}

	static boolean hasCommand(int id, int command)
	{
		synchronized (commands) {
			CommandMap commandMap = (CommandMap) commands.get(id);
			if (commandMap != null) {
				CommandEntry commandEntry = (CommandEntry) commandMap.get(command);
				if (commandEntry != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when any entry is newer than ten minutes. With now at 1,000,000 ms the cutoff is
	 * 400,000, so an entry stamped 400,001 counts and one stamped exactly 400,000 does not.
	 */
	static boolean hasRecentCommand(int id)
	{
		synchronized (commands) {
			CommandMap commandMap = (CommandMap) commands.get(id);
			if (commandMap != null) {
				if (commandMap.size() == 0) {
					return false;
				}
				long period = 10 * 60 * 1000; // 10 min (msec)
				long t = new Date().getTime() - period;
				for (int i = 0; i < commandMap.size(); i++) {
					CommandEntry commandEntry = (CommandEntry) commandMap.valueAt(i);
					if (commandEntry.timestamp > t )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Visits car ids in ascending key order and schedules while still holding the lock. Returns
	 * true if at least one UpdateJob was scheduled.
	 */
	static boolean rescheduleRecent(Context context)
	{
		boolean modified = false;
		synchronized (commands) {
			for (int i = 0; i < commands.size(); i++)
			{
				int id = commands.keyAt(i);
				if (hasRecentCommand(id)) {
					UpdateJob.schedule(context,id,false,false);
					modified = true;
				}
			}
		}
		return modified;
	}


	/**
	 * Handles at most the first queued command of this car whose patterns match the SMS body.
	 * Returns false, with no broadcast, when the car has no queue or nothing matched. Otherwise
	 * the entry is removed and ACTION_COMMANDS_CHANGED is sent for that command.
	 */
	static boolean handleSmsReply(Context context, int id, String body)
	{
		int command = -1;
		boolean done=false;
		boolean inCommandQueue=false;
		synchronized (commands) {
			CommandMap q = (CommandMap) commands.get(id);
			if (q ==null)
				return false;
			CarState carSate = CarState.get(id);
			// Patterns are run against the upper-cased body, so lower-case literals in a pattern
			// will not match.
			body = body.toUpperCase();
			inner_loop:
			for (int i = 0; i < q.size(); i++)
			{
				command = q.keyAt(i);

				CarState.Command ci = carSate.getCommand(command);
				if (ci != null) {
					if (ci.sms != null) {
						// The sms spec is split on '|' and its first element is skipped. Each
						// later element is a regex, and a leading '!' marks it as a failure
						// pattern. For "A|OK|!ERR" and the body "err 5", OK finds nothing, then
						// ERR matches with check_or_set true, so the failure path runs.
						String[] conditions = ci.sms.split("\\|");
						int go = 1;
						boolean check_or_set = false;
						for (; go < conditions.length; go++) {
							String condition = conditions[go];
							boolean this_or_result = false;
							if (condition.substring(0, 1).equals("!")) {
								this_or_result = true;
								condition = condition.substring(1);
							}
							check_or_set = this_or_result;
							Pattern p = null;
							try {
								p = Pattern.compile(condition);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (p != null) {
								Matcher m = p.matcher(body);
								boolean b = m.find();
								if (b) { // found as is
									break;
								}
							}
						}

						if (go < conditions.length) { // some condition matched
							q.remove(command);
							// Failure path: a notification whose two-slot action array holds a
							// Retry action, carrying the command code, in slot 1.
							if (check_or_set) { // result found
								Notification.Action[] actions = new Notification.Action[2];
								actions[1] = new Notification.Action(context.getString(R.string.retry), R.drawable.ic_retry, command, null);
								Notification.create(context, R.string.command_error, context.getString(R.string.command_failed), R.drawable.ic_stat_alarm, id, null, 0, ci.name, actions, 0);
							} else { // it is a finish
								// Success path: the done spec is applied to the car state. A
								// non-null changed set triggers a state broadcast to this package
								// and a notification refresh. A non-zero next command is then sent
								// with an empty Bundle.
								Set u = null;
								if (ci.done != null) {
									u = Utils.applyState(ci.done, carSate);
								}
								if (u != null) {
									Intent intent = new Intent(BroadcastActions.ACTION_STATE_CHANGED);
									intent.putExtra("ID", id);
									intent.setPackage(context.getPackageName());
									context.sendBroadcast(intent);
									Notification.updateState(context, id, u, true);
									done = true;
								}
								if (ci.next != 0) {
									Bundle b = new Bundle();
									SendCommandFragment.retry_command(context, id, ci.next, b);
								}
							}
							// Leaving the loop right after q.remove stops the index-based loop
							// from running over the shifted entries.
							inCommandQueue = true;
							break inner_loop;
						}
					}
				}
			}
			if (!inCommandQueue)
				return false;
		}

		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(context);
		if (done) {
			Intent intent = new Intent(BroadcastActions.ACTION_STATE_CHANGED);
			intent.putExtra("ID", id);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);

		}
		Intent intent = new Intent(BroadcastActions.ACTION_COMMANDS_CHANGED);
		intent.putExtra("ID", id);
		intent.putExtra("command", command);
		lm.sendBroadcast(intent);
		return true;
	}

	// check for conditions that may be shared between cars
	static void checkDoneConditions(Context context, int id, Set u)
	{
		// Re-evaluates each queued command's done and fail conditions. Only a false-to-true change
		// against the stored flag counts as completion; a true-to-false change just clears the
		// flag. The flag is not set on completion, so if Notification.updateState returns false
		// the entry stays and the same change is detected again on the next call.
		Vector removed = null;
		synchronized (commands) {
			CommandMap q = (CommandMap) commands.get(id);
			if (q ==null)
				return;
			CarState carSate = CarState.get(id);
			for (int ip = 0; ip < q.size(); ip++)
			{
				int is = q.keyAt(ip);
				CarState.Command ci = carSate.getCommand(is);
				if (ci != null) {
					CommandEntry entry = (CommandEntry)q.valueAt(ip);
					boolean done=false;
					if (ci.done != null)
					{
						Utils.log("Check",ci.done);
						boolean d = Utils.checkCondition(ci.done,carSate);
						if (d != entry.done) {
							if (d) {
								done = true;
							} else {
								entry.done = false;
							}
						}
					}
					if (ci.fail != null)
					{
						Utils.log("Check",ci.fail);
						boolean d = Utils.checkCondition(ci.fail,carSate);
						if (d != entry.failed) {
							if (d) {
								done = true;
							} else {
								entry.failed = false;
							}
						}
					}
					if (done) {
						Utils.log("Done");

						if (Notification.updateState(context, id, u, true)) {
							Utils.log("Update state OK");
							q.remove(is);
							if (removed == null)
								removed = new Vector();

							removed.add(Integer.valueOf(is));
							// Removing from a SparseArray shifts the later entries down one slot,
							// so the index steps back to revisit that slot.
							--ip;
						}
					}
				}
			}
		}
		// One broadcast per removed command goes out after the lock is released.
		if (removed == null)
			return;

		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(context);
		for (Integer i : (Vector<Integer>)removed) {
			Intent intent = new Intent(BroadcastActions.ACTION_COMMANDS_CHANGED);
			intent.putExtra("ID", id);
			intent.putExtra("command", i);
			lm.sendBroadcast(intent);
		}
	}
	/**
	 * Records the current done and fail results as the entry's baseline. A condition already true
	 * when the command is queued therefore does not count as completion: checkDoneConditions needs
	 * it to become false and then true again. The conditions are evaluated before the lock is
	 * taken.
	 */
	static void addCommand(Context context, int id, int command, Bundle commandData)
	{
		CarState state = CarState.get(id);
		CarState.Command commandInfo = state.getCommand(command);
		boolean done=false;
		boolean failed=false;
		if (commandInfo != null) {
			if (commandInfo.done != null)
				done = Utils.checkCondition(commandInfo.done, state);
			if (commandInfo.fail != null)
				failed = Utils.checkCondition(commandInfo.fail, state);
		}
		synchronized (commands) {
			CommandMap q = (CommandMap) commands.get(id);
			if (q ==null)
			{
				q=new CommandMap();
				commands.put(id, q);
			}
			// A command already queued keeps its original entry. The new Bundle is dropped and
			// nothing is broadcast.
			if (q.get(command) != null)
				return;
			CommandEntry entry=new CommandEntry();
			entry.timestamp = new Date().getTime();
			entry.extras = commandData;
			entry.done = done;
			entry.failed = failed;
			q.put(command, entry);
		}
		Intent intent = new Intent(BroadcastActions.ACTION_COMMANDS_CHANGED);
		intent.putExtra("ID", id);
		intent.putExtra("command", command);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Null comes back both when nothing is queued (with no broadcast) and when the entry was
	 * stored with null extras.
	 */
	static Bundle takeCommandData(Context context, int id, int command)
	{
		Bundle commandData;
		synchronized (commands) {
			CommandMap commandMap = (CommandMap) commands.get(id);
			if (commandMap == null) {
				return null;
			}
			if (commandMap.get(command) == null) {
				return null;
			}
			commandData = ((CommandEntry) commandMap.get(command)).extras;
			commandMap.remove(command);
		}
		Intent intent = new Intent(BroadcastActions.ACTION_COMMANDS_CHANGED);
		intent.putExtra("ID", id);
		intent.putExtra("command", command);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		return commandData;
	}

	/**
	 * An unknown car or command is ignored, and a priority change sends no broadcast.
	 */
	static void setCommandPriority(Context context, int id, int command, int priority)
	{
		synchronized (commands) {
			CommandMap q = (CommandMap) commands.get(id);
			if (q ==null)
				return ;
			if (q.get(command) == null)
				return ;
			((CommandEntry)q.get(command)).priority = priority;
		}
	}
}
