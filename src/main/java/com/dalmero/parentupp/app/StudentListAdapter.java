/*
 * Lists ProviderInfoParcel students with phone, website, logo and a status icon and label taken
 * from the session by the student's count. Tapping a logo opens EditStudentActivity for that
 * position. Tapping a row makes the student the session's selectedStudent, puts the phone into the
 * summary tab, switches the tab host to tab 1 and calls MainActivity.selectStudent. Row clicks
 * cast the context to MainActivity, so this adapter must be created with that activity.
 */
package com.dalmero.parentupp.app;

import app.core.ProviderInfoParcel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StudentListAdapter extends ArrayAdapter {

    Context context;
    View rowView;
    List students = new ArrayList<ProviderInfoParcel>();

    int layoutRes;
    /**
     * Guards the logo tap so repeated taps open only one EditStudentActivity. Nothing in this
     * adapter sets it back to false.
     */
    Boolean busy = false;

    public StudentListAdapter(Context context, int layoutResourceId, List students) {
        super(context, layoutResourceId, students);

        this.layoutRes = layoutResourceId;
        this.context = context;
        this.students = students;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        rowView = row;

        final AppDataManager session = AppDataManager.getInstance();
        StudentViewHolder holder = null;

        // The inflated row is kept in the rowView field and returned, so the field always holds
        // the most recently bound row.
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            rowView = inflater.inflate(layoutRes, parent, false);
            holder = new StudentViewHolder();
            holder.phoneView = (TextView) rowView.findViewById(R.id.txtStudentPhone);
            holder.websiteView = (TextView) rowView.findViewById(R.id.txtStudentStatus);
            holder.statusLabelView = (TextView) rowView.findViewById(R.id.txtStudentStatusLabel);
            holder.logoView = (ImageView) rowView.findViewById(R.id.imgListLogo);
            holder.statusIconView = (ImageView) rowView.findViewById(R.id.imgStudentStatus);
            rowView.setTag(holder);
        } else {
            holder = (StudentViewHolder) rowView.getTag();
        }

        // Position and student are final so the click listeners created on this bind capture this
        // row's values. New listeners replace the old ones each time a row is rebound.
        final ProviderInfoParcel student = (ProviderInfoParcel) students.get(position);
        holder.phoneView.setText(student.getPhone());
        holder.websiteView.setText(student.getWebsite());
        holder.logoView.setImageBitmap(student.loadLogo(context));
        holder.statusIconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), session.getStatusIcon(student.getCount())));
        holder.statusLabelView.setText(session.getStatusLabel(student.getCount()));

        holder.logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy)
                    return;
                busy = true;
                Intent msg = new Intent(((Activity) context).getApplicationContext(), EditStudentActivity.class);
                // Only the list position is passed, so EditStudentActivity has to find the student
                // by that index.
                msg.putExtra("position", position);
                ((Activity) context).startActivity(msg);
                ((Activity) context).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session selection is set before MainActivity.selectStudent runs, so code
                // reached from that call sees this student.
                session.selectedStudent = student;
                TextView tab1 = ((TextView) ((Activity) context).findViewById(R.id.txtSummaryName1));
                tab1.setText(student.getPhone());
                TabHost tabs = (TabHost) ((Activity) context).findViewById(R.id.tabhost);
                // Tab index 1 is zero-based, so this is the second tab.
                tabs.setCurrentTab(1);
                ((MainActivity) context).selectStudent(student.getPhone());
                v.setSelected(true);
                // The detail layout is looked up inside the clicked view and marked selected
                // together with the view itself.
                RelativeLayout detailContainer = (RelativeLayout) v.findViewById(R.id.studentDetailLayout);
                detailContainer.setSelected(true);
                rowView.setSelected(true);
            }
        });

        return rowView;
    }

    // View holder for the student rows
    static class StudentViewHolder {
        TextView phoneView;
        TextView websiteView;
        TextView statusLabelView;
        ImageView logoView;
        ImageView statusIconView;
    }


}
