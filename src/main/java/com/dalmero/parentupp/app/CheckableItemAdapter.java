/*
 * Presents a list of ProviderRow entries as check-box rows and keeps an editable working copy of
 * them in the shared AppDataManager session as pendingList. The constructor seeds pendingList, and
 * the filter searches that list by name. refresh() and the filter both replace the displayed items
 * from pendingList. Read-only mode is taken from the session's reportJson "ReadOnly" value, and an
 * "itemIndex" of 0 or more adds a colour swatch to each row.
 */
package com.dalmero.parentupp.app;

import app.core.ProviderRow;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The raw ArrayAdapter type lets the constructor take an untyped List, which is cast to
 * ProviderRow wherever it is read.
 */
public class CheckableItemAdapter extends ArrayAdapter {

    Context context;
    View rowView;
    /**
     * Displayed rows. After filtering or refresh() this no longer points at the list passed to the
     * constructor.
     */
    List<ProviderRow> items = new ArrayList<ProviderRow>();
    AppDataManager session = AppDataManager.getInstance();
    int layoutRes;
    Boolean busy = false;

    public CheckableItemAdapter(Context context, int layoutResourceId, List items) {
        super(context, layoutResourceId, items);

        this.layoutRes = layoutResourceId;
        this.context = context;
        // Holds the caller's list by reference, so the first rows shown are the caller's own
        // objects.
        this.items = items;

        // Builds a fresh ProviderRow for every input row from its name, enabled, visible and
        // position values, so session.pendingList holds separate objects from items and replaces
        // any earlier pending list.
        List<ProviderRow> tmpArray = new ArrayList<ProviderRow>();
        for (ProviderRow row : (List<ProviderRow>) items) {
            ProviderRow tmpRow = new ProviderRow(row.getName(), row.getEnabled(), row.getVisible(), row.getPosition());
            tmpArray.add(tmpRow);
        }
        session.pendingList = tmpArray;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // optInt returns -1 when "ReadOnly" is absent, so a missing value or 0 leaves rows
        // clickable. A value of 1 or more makes every row report disabled, both here and in
        // isEnabled.
        if (session.reportJson.optInt("ReadOnly", -1) < 1)
            return true;
        else
            return false;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public ProviderRow getItem(int position) {
        if (items != null) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        if (session.reportJson.optInt("ReadOnly", -1) < 1)
            return super.isEnabled(position);
        else
            return false;
    }

    /**
     * Replaces items with a copy of the pending list, since items can be the pending list itself.
     */
    public void refresh() {
        // Copies pendingList into a new ArrayList, because an empty-constraint filter can make
        // items the pending list itself.
        items = new ArrayList<ProviderRow>(session.pendingList);
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            //invoked on a worker thread
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty constraint returns the whole pending list object uncopied.
                // Otherwise the search is a case-insensitive substring match on the name, so "ma"
                // keeps "Math" and "Drama".
                if (constraint != null && constraint.length() != 0) {
                    List<ProviderRow> tempList = new ArrayList<ProviderRow>();
                    // Searches session.pendingList rather than items, so narrowing a filter never
                    // depends on the previous filter's result.
                    for (ProviderRow entry : (List<ProviderRow>) session.pendingList) {
                        if (entry.getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            tempList.add(entry);
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    filterResults.values = session.pendingList;
                    filterResults.count = session.pendingList.size();
                }
                return filterResults;
            }

            //invoked in the UI thread
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //notify and refresh ur data set here
                items = (List<ProviderRow>) results.values;
                // Both notifications are sent after items is swapped, so the list redraws from the
                // new rows.
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        rowView = convertView;

        CheckViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutRes, parent, false);
            rowView = row;
            holder = new CheckViewHolder();
            holder.colorView = (ImageView) row.findViewById(R.id.imgItemColor);
            holder.labelView = (TextView) row.findViewById(R.id.txtCheckableItem);
            holder.checkView = (ImageView) row.findViewById(R.id.imgCheckableItem);
            row.setTag(holder);
        } else {
            holder = (CheckViewHolder) row.getTag();
        }

        // Indexes items rather than the superclass list, so rows follow the filtered or refreshed
        // data.
        ProviderRow item = items.get(position);

        // Get text and check state from the item
        holder.labelView.setText(item.getName());
        // The check image shows getVisible(), not getEnabled().
        if (item.getVisible()) {
            holder.checkView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.checkbox_on_background));
        } else {
            holder.checkView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.checkbox_off_background));
        }

        // Color swatches appear only when the report has an itemIndex of 0 or more; a recycled
        // row's swatch is hidden first.
        holder.colorView.setVisibility(View.GONE);
        if (session.reportJson.optInt("itemIndex", -1) >= 0) {
            int[] rowColor = context.getResources().getIntArray(R.array.report_row_colors);
            // Colours are offset by one. For example, a row with position 2 uses
            // report_row_colors[3] and needs an array of at least 4 entries, otherwise the swatch
            // stays hidden.
            if (item.getPosition() + 1 < rowColor.length) {
                holder.colorView.setBackgroundColor(rowColor[item.getPosition() + 1]);
                holder.colorView.setVisibility(View.VISIBLE);
                holder.colorView.setAlpha(1.0F);
                // The name gets a four-space prefix only when a swatch is shown. Without a swatch,
                // the label set above stays unprefixed.
                String visibleName = "    " + item.getName();
                holder.labelView.setText(visibleName);
            }
        }

        return row;
    }

    // View holder for the check box list rows
    static class CheckViewHolder {
        ImageView colorView;
        TextView labelView;
        ImageView checkView;
    }

}
