/*
 * Shows a searchable list of ProviderInfo entries, each with its code, logo and a status icon and
 * label. The full list (items) and the displayed list (visibleItems) are kept apart. The filter
 * always searches the full list, and getCount, getItem and getView read only the displayed one.
 * The constructor starts both fields on the same list object, and refresh() resets the view to a
 * copy of the full list.
 */
package com.dalmero.parentupp.app;

import app.core.ProviderInfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Filterable adapter for the search dialog items
public class SearchableStudentAdapter extends ArrayAdapter {

    Context context;
    View rowView;
    /**
     * Complete list that every filter pass searches. The adapter never changes it.
     */
    List items = new ArrayList<ProviderInfo>();
    /**
     * Rows actually displayed. The filter and refresh() replace it, and indexes passed to getItem
     * and getView refer to it.
     */
    List visibleItems = new ArrayList<ProviderInfo>();
    AppDataManager session = AppDataManager.getInstance();

    int layoutRes;
    Boolean busy = false;

    @Override
    public ProviderInfo getItem(int position) {
        // Reading visibleItems keeps the positions the list view asks for in step with the
        // filtered count from getCount.
        if (visibleItems != null) {
            return (ProviderInfo) visibleItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        if (visibleItems != null) {
            return visibleItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Clears the filter with a copy of items, since visibleItems can be items itself.
     */
    public void refresh() {
        visibleItems = new ArrayList(items);
        this.notifyDataSetChanged();
    }

    public SearchableStudentAdapter(Context context, int layoutResourceId, List items) {
        super(context, layoutResourceId, items);

        this.layoutRes = layoutResourceId;
        this.context = context;
        this.items = items;
        // Both fields start as the caller's list, so an unfiltered view shares that list with
        // items.
        this.visibleItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        this.rowView = row;

        ItemViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(layoutRes, parent, false);
            rowView = row;
            holder = new ItemViewHolder();
            holder.codeView = (TextView) row.findViewById(R.id.txtSchoolCode);
            holder.phoneView = (TextView) row.findViewById(R.id.txtSchoolPhone);
            holder.logoView = (ImageView) row.findViewById(R.id.imgSchoolLogo);
            holder.statusIconView = (ImageView) row.findViewById(R.id.imgSchoolStatusSearchable);
            holder.progressBar = (ProgressBar) row.findViewById(R.id.progressSchoolStatusSearchable);

            row.setTag(holder);
        } else {
            holder = (ItemViewHolder) row.getTag();
        }

        ProviderInfo item = (ProviderInfo) visibleItems.get(position);

        holder.codeView.setText(item.getCode());
        holder.logoView.setImageBitmap(item.loadLogo(context));

        // Set status image and label
        if (item.getPhone().length() > 3) {
            holder.statusIconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), session.getStatusIcon(8)));
            holder.phoneView.setText(item.getPhone());
            holder.codeView.setTextColor(context.getResources().getColor(R.color.main_g,null));
        } else {
            holder.statusIconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), session.getStatusIcon(item.getCount())));
            holder.phoneView.setText(session.getStatusLabel(item.getCount()));
            holder.codeView.setTextColor(context.getResources().getColor(R.color.light_gray, null));
        }

        // The progress bar is hidden on every bind, so a recycled row never carries a visible
        // spinner.
        holder.progressBar.setVisibility(View.GONE);
        // rowView equals row in both branches above, so this returns the bound row.
        return rowView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            //invoked on a worker thread
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A non-empty constraint keeps entries whose code contains it ignoring case, so
                // "ab" matches "CAB12". A null or empty constraint returns items itself, which is
                // why refresh() copies instead of assigning.
                if (constraint != null && constraint.length() != 0) {
                    List<ProviderInfo> tempList = new ArrayList<ProviderInfo>();
                    for (ProviderInfo entry : (List<ProviderInfo>) items) {
                        if (entry.getCode().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            tempList.add(entry);
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    filterResults.values = items;
                    filterResults.count = items.size();
                }
                return filterResults;
            }
            //invoked in the UI thread
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //notify and refresh ur data set here
                visibleItems = (List<ProviderInfo>) results.values;
                // Swapping visibleItems before notifying makes getCount and getView report the
                // filtered rows on the next redraw.
                notifyDataSetChanged();
            }
        };
    }

    static class ItemViewHolder {
        TextView codeView;
        TextView phoneView;
        ImageView logoView;
        ImageView statusIconView;
        ProgressBar progressBar;
    }

}
