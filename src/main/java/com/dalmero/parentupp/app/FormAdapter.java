/*
 * Turns the form's list items into rows. Section titles become headers, and action items become
 * buttons that post the action's next step through FormBuilder. Each field gets a layout chosen by
 * its JSON "prototype". Input rows copy each edit into the row JSON's "Value", and date, select,
 * delete and search controls call back into FormBuilder. The row JSON, not the view, therefore
 * holds each value, and a row rebuilt later shows it.
 */
package com.dalmero.parentupp.app;

import app.core.ActionItem;
import app.core.AppUtils;
import app.core.FieldItem;
import app.core.ListItem;
import app.core.TextItem;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Draws the form's items by view type; a row shows its JSON's current Value, where the pickers
 * and SelectSublistActivity write.
 */
public class FormAdapter extends ArrayAdapter<ListItem> {

	FormBuilder formBuilder;

	FormAdapter(FormBuilder formBuilder, List<ListItem> items) {
		super(formBuilder.activity, 0, items);
		this.formBuilder = formBuilder;
	}

	@Override
	public int getViewTypeCount() {
		// Each getViewType value must lie from 0 to 3, since the list keeps one recycle pool per
		// type.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused: every call inflates a fresh row, so each listener is bound
		// to the item at this position.
		LayoutInflater inflater = formBuilder.activity.getLayoutInflater();
		ListItem item = getItem(position);

		if (item instanceof TextItem) {
			TextView header = (TextView) inflater.inflate(R.layout.form_row_header, parent, false);
			header.setText(((TextItem) item).getText());
			return header;
		}

		if (item instanceof ActionItem) {
			final ActionItem action = (ActionItem) item;
			Button button = (Button) inflater.inflate(R.layout.form_row_action, parent, false);
			button.setText(action.getName());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					formBuilder.post(action.json.optString("nextStep"));
				}
			});
			return button;
		}

		// Any item that is neither a TextItem nor an ActionItem must be a FieldItem, or this cast
		// throws.
		final FieldItem field = (FieldItem) item;
		final JSONObject row = field.source;
		String prototype = field.getPrototype();

		if (prototype.equals("cellInput") || prototype.equals("cellSearchView")) {
			View view = inflater.inflate(R.layout.form_row_input, parent, false);
			((TextView) view.findViewById(R.id.form_label)).setText(row.optString("labelName"));
			final EditText input = (EditText) view.findViewById(R.id.form_input);
			AppUtils.applyInputTypes(input, row.optJSONArray("inputTypes"));
			input.setText(row.optString("Value"));
			// Writing on every change keeps the typed text in the row JSON, which buildRequest
			// copies when the form is sent.
			input.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				public void afterTextChanged(Editable s) {
					try {
						row.put("Value", s.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Only the search prototype shows the go button, and it searches with this row's own
			// progress bar.
			if (prototype.equals("cellSearchView")) {
				final ProgressBar progress = (ProgressBar) view.findViewById(R.id.form_progress);
				Button go = (Button) view.findViewById(R.id.form_go);
				go.setVisibility(View.VISIBLE);
				go.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						formBuilder.search(field, progress);
					}
				});
			}
			return view;
		}

		View view = inflater.inflate(R.layout.form_row_field, parent, false);
		((TextView) view.findViewById(R.id.form_label)).setText(row.optString("labelName"));
		final TextView valueView = (TextView) view.findViewById(R.id.form_value);
		// cellHtml rows show "htmlValue" rendered from HTML instead of the plain "Value".
		if (prototype.equals("cellHtml")) {
			valueView.setText(Html.fromHtml(row.optString("htmlValue")));
		} else {
			valueView.setText(row.optString("Value"));
		}

		if (prototype.equals("cellDate")) {
			final ImageView icon = (ImageView) view.findViewById(R.id.form_icon);
			final Drawable filledIcon = formBuilder.activity.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
			final Drawable emptyIcon = formBuilder.activity.getResources().getDrawable(android.R.drawable.ic_menu_my_calendar);
			View.OnClickListener clearListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						row.put("Value", "");
					} catch (Exception e) {
						e.printStackTrace();
					}
					valueView.setText("");
					icon.setImageDrawable(emptyIcon);
				}
			};
			// The icon starts as the calendar. With a stored date it becomes the clear icon, and
			// only then does tapping it empty the value.
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(emptyIcon);
			if (row.optString("Value").length() > 0) {
				icon.setImageDrawable(filledIcon);
				icon.setOnClickListener(clearListener);
			}
			// Tapping elsewhere on the row opens the date picker, which is handed both icons and
			// the clear listener.
			view.setOnClickListener(new DatePickerClickListener(formBuilder, row, formBuilder.activity, valueView, icon, filledIcon, clearListener, emptyIcon));
		}

		if (prototype.equals("cellSelect")) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					formBuilder.select(row);
				}
			});
		}

		// Only a non-empty errorMessage is shown under the row.
		if (row.optString("errorMessage").length() > 0) {
			TextView errorView = (TextView) view.findViewById(R.id.form_error);
			errorView.setText(row.optString("errorMessage"));
			errorView.setVisibility(View.VISIBLE);
		}

		// The delete button appears only for deletable fields, and FormBuilder.delete decides
		// whether to post the form or remove the row locally.
		if (field.deletable) {
			Button delete = (Button) view.findViewById(R.id.form_delete);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					formBuilder.delete(field);
				}
			});
		}
		return view;
	}
}
