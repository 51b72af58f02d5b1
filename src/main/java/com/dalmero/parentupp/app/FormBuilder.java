package com.dalmero.parentupp.app;

import app.core.ActionItem;
import app.core.AppUtils;
import app.core.FieldItem;
import app.core.ListItem;
import app.core.TextItem;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the list items of a school's reply from its sections and rows, and sends the form back.
 */
class FormBuilder {

	MultipurposeActivity activity;
	AppDataManager appState = AppDataManager.getInstance();
	JSONObject form;
	JSONArray rowList = new JSONArray();
	List<ListItem> items = new ArrayList<ListItem>();
	FormAdapter adapter;
	ProgressBar progressBar;

	FormBuilder(MultipurposeActivity activity, ListView listView, ProgressBar progressBar) {
		this.activity = activity;
		this.progressBar = progressBar;
		adapter = new FormAdapter(this, items);
		listView.setAdapter(adapter);
		appState.navigationPanel = adapter;
	}

	// A reply with sections becomes the shown form; one without shows its message, and closes
	// the screen when its status is 0.
	void showReply(JSONObject reply) {
		if (reply.optJSONArray("sections") != null) {
			form = reply;
			appState.studentJson = reply;
			refreshSections();
		} else {
			// A missing status reads as -1, so only an explicit 0 passes 1.
			AppUtils.showAlert(activity, reply.optString("serverMessage"), "", reply.optInt("status", -1) == 0 ? 1 : 0);
		}
	}

	// Rebuilds the list after the rows changed: a section title, then an item for each row.
	void refreshSections() {
		items.clear();
		// rowList is rebuilt with the items, so both hold the same rows; null rows enter neither.
		rowList = new JSONArray();
		JSONArray sections = form.optJSONArray("sections");
		// form always has "sections" here, since showReply only keeps a reply that has them.
		for (int s = 0; s < sections.length(); s++) {
			JSONObject section = sections.optJSONObject(s);
			// An untitled section adds no header item.
			if (section.optString("title").length() > 0) {
				items.add(new TextItem(section.optString("title")));
			}
			JSONArray rows = section.optJSONArray("rows");
			for (int r = 0; rows != null && r < rows.length(); r++) {
				JSONObject row = rows.optJSONObject(r);
				if (row == null) {
					continue;
				}
				rowList.put(row);
				if (row.optString("prototype").equals("cellAction")) {
					ActionItem action = new ActionItem(row.optString("labelName"), row.optString("Value"));
					action.json = row;
					items.add(action);
				} else {
					// Search and delete read field.row as this section's index and field.column as
					// this row's index.
					items.add(new FieldItem(row, section, s, r));
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	// A copy of the current form naming the step to run and the selected school's address.
	JSONObject buildRequest(String step) throws Exception {
		// The form is copied through its text, so adding appStep and fetchURL leaves the shown
		// form unchanged.
		JSONObject request = new JSONObject(form.toString());
		request.put("appStep", step);
		// A school must be selected before any request is built.
		request.put("fetchURL", appState.selectedSchool.getAddress());
		return request;
	}

	// Sends the search row's text; the rows found replace the ones after it.
	void search(FieldItem field, ProgressBar searchProgress) {
		try {
			JSONObject request = buildRequest(field.source.optString("nextStep"));
			JSONArray rows = form.optJSONArray("sections").optJSONObject(field.row).optJSONArray("rows");
			searchProgress.setVisibility(View.VISIBLE);
			activity.setSupportProgressBarIndeterminateVisibility(true);
			// Replacement starts after the search row; a search row at index 2 keeps rows 0 to 2
			// and replaces from 3.
			new SectionLoadThread(this, request, new Handler(), searchProgress, 0, rows, field.column + 1, field.source).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Posts the form back for an action or a deletion with the given next step.
	void post(String step) {
		final JSONObject request;
		try {
			request = buildRequest(step);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// The Handler is made on the calling UI thread, so the reply is shown there.
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				final JSONObject reply = AppUtils.fetchJson(activity, request);
				handler.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.GONE);
						activity.setSupportProgressBarIndeterminateVisibility(false);
						// A failed fetch only hides the progress; the form stays as it was.
						if (reply != null) {
							showReply(reply);
						}
					}
				});
			}
		}.start();
	}

	// A deletable row with a next step is posted; one without is removed from the form here.
	void delete(FieldItem field) {
		if (field.nextStep != null) {
			post(field.nextStep.optString("nextStep"));
		} else {
			// The row is found by the same section and row indexes that refreshSections gave the
			// field.
			form.optJSONArray("sections").optJSONObject(field.row).optJSONArray("rows").remove(field.column);
			refreshSections();
		}
	}

	// The row becomes the report SelectSublistActivity picks for; its choice is written back.
	void select(JSONObject row) {
		appState.reportJson = row;
		appState.availableList = null;
		activity.startActivity(new Intent(activity, SelectSublistActivity.class));
	}
}
