/*
 * Fills a dashboard grid with menu items for the school of the selected student and turns a tap
 * into either a browser launch or a background data fetch followed by MultipurposeActivity. Every
 * tile is gated twice on the selected student in the session. The student's count must appear as a
 * "|n|" token in the item's allowed codes, and the item's type token must not appear in the
 * student's summary. getView dims tiles that fail either test, and the click listener ignores
 * them. A shared busy flag lets only one tap be handled at a time. It is cleared on every path
 * that does not start MultipurposeActivity, and by refresh().
 */
package com.dalmero.parentupp.app;

import app.core.AppUtils;
import app.core.MenuItem2;
import app.core.ProviderInfo;
import app.core.ProviderInfoParcel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ResourceGridAdapter extends ArrayAdapter {

    /**
     * Same list object handed to the superclass by the constructor, so clear() and addAll() in
     * refresh() change what the ArrayAdapter itself holds.
     */
    ArrayList items = new ArrayList<MenuItem2>();
    Context context;
    int layoutRes;
    View rowView;
    /**
     * Set when a tap starts being handled. While it is true, further taps return at once.
     */
    Boolean busy = false;
    AppDataManager session = AppDataManager.getInstance();

    public static void setViewAlpha(View view, float amount) {
        view.setAlpha(amount);
    }

    public void refresh() {
        if (items != null) {
            items.clear();
        }
        try {
            // With no selected student the empty string is passed as the school, so the menu
            // contents for that case come from getMenuItemsForSchool("").
            String school = "";
            ProviderInfoParcel student = session.selectedStudent;
            if (student != null) {
                school = student.getLogoName();
            }
            // After reloading, the adapter is set again on the studentsList GridView found in the
            // activity's content view and that grid is invalidated. Any exception on the way is
            // swallowed, and busy is still cleared below.
            items.addAll(session.getMenuItemsForSchool(school));
            ((GridView) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.studentsList)).setAdapter(this);
            ((GridView) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.studentsList)).invalidate();
            ((GridView) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.studentsList)).invalidateViews();
            this.notifyDataSetChanged();
        } catch (Exception e) {
            ;
        }
        this.busy = false;
    }

    public ResourceGridAdapter(Context context, int layoutResourceId, ArrayList items) {
        super(context, layoutResourceId, items);
        this.layoutRes = layoutResourceId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        rowView = row;
        GridViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutRes, parent, false);
            rowView = row;
            holder = new GridViewHolder();
            holder.labelView = (TextView) row.findViewById(R.id.txtGridItem);
            holder.iconView = (ImageView) row.findViewById(R.id.imgGridItemLogo);
            holder.containerLayout = (LinearLayout) row.findViewById(R.id.gridBackground);

            row.setTag(holder);
        } else {
            holder = (GridViewHolder) row.getTag();
        }

        // Items are read from the local list, which refresh() reloads, so positions follow the
        // latest menu contents.
        MenuItem2 item = (MenuItem2) items.get(position);

        // Get text and image from array
        holder.labelView.setText(item.getTitle());
        // Load and set the icon
        holder.iconView.setImageBitmap(item.loadIcon(context));
        // Codes are matched as pipe-delimited tokens, so a count of 1 becomes "|1|" and does not
        // match inside "|12|".
        // With no selected student no code matches and the item is dimmed.
        String code = "|" + (session.selectedStudent == null ? "" : session.selectedStudent.getCount().toString().trim()) + "|";
        // An allowed tile is shown at full opacity unless its type token, such as "|WEB|", is
        // already in the student's summary, which dims it again to 0.2.
        if (item.getAllowedCodes().contains(code)) {
            setViewAlpha(holder.iconView, 1.0f);
            setViewAlpha(holder.labelView, 1.0f);
            String type = "|" + item.getType().trim() + "|";
            if (session.selectedStudent.getSummary().contains(type)) {
                setViewAlpha(holder.iconView, 0.2f);
                setViewAlpha(holder.labelView, 0.2f);
            }
        } else {
            setViewAlpha(holder.iconView, 0.2f);
            setViewAlpha(holder.labelView, 0.2f);
        }

        // A new listener is attached on every bind, so a recycled tile always acts on the item it
        // currently shows.
        ItemClickListener listener = new ItemClickListener(this, item);

        row.setOnClickListener(listener);

        return row;
    }

    class ItemClickListener implements View.OnClickListener {

        final public ResourceGridAdapter adapter;
        final public MenuItem2 item;
        public JSONObject result;

        ItemClickListener(ResourceGridAdapter adapter, MenuItem2 row) {
            this.adapter = adapter;
            this.item = row;
        }

        @Override
        public void onClick(View v) {

            // Dropping the tap while busy stops a second fetch or a second activity launch from
            // starting before the first one is settled.
            if (adapter.busy)
                return;

            adapter.busy = true;

            ProviderInfo school;
            ProviderInfoParcel student;

            student = adapter.session.selectedStudent;
            // Resolves the school from the student's logo name and stores it as
            // session.selectedSchool, which LaunchRunnable later reads for the "scode" extra.
            adapter.session.selectedSchool = adapter.session.findSchool(student.getLogoName());
            school = adapter.session.selectedSchool;

            String code = "|" + student.getCount().toString().trim() + "|";
            // Repeats the same code and type gates that getView uses to dim tiles. Dimmed tiles
            // still receive clicks, so a tap on a blocked tile only clears busy.
            if (!item.getAllowedCodes().contains(code)) {
                adapter.busy = false;
                return;
            }
            String type = "|" + item.getType().trim() + "|";
            if (adapter.session.selectedStudent.getSummary().contains(type)) {
                adapter.busy = false;
                return;
            }
            // Web and portal items open in the browser; the rest fetch data first
            if (item.getType().equalsIgnoreCase("WEB") || item.getType().equalsIgnoreCase("PORTAL") || item.getType().equalsIgnoreCase("SPORTAL") || item.getType().equalsIgnoreCase("PPORTAL") || item.getType().equalsIgnoreCase("TPORTAL") || item.getType().equalsIgnoreCase("PUBLIC")) {
                // The browser URL is school.getEmail(). It opens only when its trimmed length is
                // over 8 characters, and busy is cleared either way.
                if (school.getEmail().trim().length() > 8) {
                    Uri webpage = Uri.parse(school.getEmail());
                    Intent resource = new Intent(Intent.ACTION_VIEW, webpage);
                    ((Activity) adapter.context).startActivity(resource);
                    ((Activity) adapter.context).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }
                adapter.busy = false;
                return;
            }

            result = null;

            // The Handler is built here on the UI thread, which runs onClick, so LaunchRunnable
            // posted from the worker thread runs back on the UI thread.
            Handler handler = new Handler();
            new FetchTask(this, student, school, handler).start();
        }

        class FetchTask extends Thread {

            final ItemClickListener listener;
            final Handler handler;
            final ProviderInfoParcel student;
            final ProviderInfo school;

            FetchTask(ItemClickListener listener, ProviderInfoParcel student, ProviderInfo school, Handler handler) {
                this.listener = listener;
                this.student = student;
                this.school = school;
                this.handler = handler;
            }

            @Override
            public void run() {
                // If createRequest returns null, no fetch happens and result stays null, so
                // LaunchRunnable only clears busy.
                JSONObject info = listener.item.createRequest(listener.adapter.context);
                if (info != null) {
                    try {
                        // Optional fields are added only when their names appear as pipe tokens in
                        // getRequestFields(). "studentNumber" comes from the student's name and
                        // "userName" from the school's getHours().
                        if (listener.item.getRequestFields().contains("|studentNumber|")) {
                            info.putOpt("studentNumber", student.getName());
                        }
                        if (listener.item.getRequestFields().contains("|userName|")) {
                            info.putOpt("userName", school.getHours());
                        }
                        info.putOpt("fetchURL", school.getAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When building the request fails, an alert is shown, busy is cleared and
                        // the method returns without posting LaunchRunnable.
                        AppUtils.showResourceAlert(listener.adapter.context, R.string.info_couldnotconnect,
                                R.string.title_couldnotconnect, 0);
                        listener.adapter.busy = false;
                        return;
                    }

                    // No fetch is made when the trimmed address is 8 characters or shorter, and
                    // result then stays null.
                    if (school.getAddress().trim().length() > 8) {
                        listener.result = AppUtils.fetchJson(listener.adapter.context, info);

                        listener.adapter.session.studentJson = listener.result;
                        // A null response is given status -1. A status of 7 or 8 is saved on the
                        // school through setSchoolStatus and the session's adapter is refreshed.
                        // Any other value is left alone.
                        int status = listener.result == null ? -1 : listener.result.optInt("status", -1);
                        if (status > 0) {
                            status = listener.result.optInt("status", -1);
                            if (status == 8 || status == 7) {
                                listener.adapter.session.setSchoolStatus(school, status);
                                listener.adapter.session.refreshAdapter();
                            }
                        }
                    }
                }
                handler.post(new LaunchRunnable(this));
            }

            class LaunchRunnable implements Runnable {

                final FetchTask task;

                LaunchRunnable(FetchTask task) {
                    this.task = task;
                }

                @Override
                public void run() {
                    // A non-null result opens MultipurposeActivity with request code 100 and
                    // leaves busy set. Without a result, only busy is cleared.
                    if (listener.result != null) {
                        Intent msg = new Intent(((Activity) listener.adapter.context).getApplicationContext(), MultipurposeActivity.class);
                        msg.putExtra("scode", listener.adapter.session.selectedSchool.getLogoName());
                        ((Activity) listener.adapter.context).startActivityForResult(msg, 100);
                        ((Activity) listener.adapter.context).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    } else {
                        listener.adapter.busy = false;
                    }
                }
            }
        }
    }

    // View holder for the dashboard items
    static class GridViewHolder {
        LinearLayout containerLayout;
        TextView labelView;
        ImageView iconView;
    }
}
