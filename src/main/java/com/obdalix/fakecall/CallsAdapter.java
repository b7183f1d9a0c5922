/*
 * Feeds a RecyclerView with the saved list of scheduled calls, read from the app's private "calls"
 * file by the constructor. Each row shows name, number, voice title, date and time, and
 * long-pressing a row offers to delete it. Deletions and additions through addNew rewrite the
 * whole list via Helper.saveCallsListToFile and refresh every row; a deletion also calls
 * Helper.startCallService.
 */
package com.obdalix.fakecall;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class CallsAdapter extends RecyclerView.Adapter<CallsAdapter.MyViewHolder> {
    /**
     * Starts empty so the adapter still works when the file is missing or unreadable.
     */
    private List<CallItem> callsList = new ArrayList<>();
    private Context cx;

    // creating ViewHolder class
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout view;
        public TextView date, name, number, time, voice;
        public ImageView icon;

        public MyViewHolder(View view) {
            super(view);
            // Cast assumes call_item's root view is a RelativeLayout.
            this.view = (RelativeLayout) view;
            date = view.findViewById(R.id.date);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            number = view.findViewById(R.id.number);
            time = view.findViewById(R.id.time);
            voice = view.findViewById(R.id.voice);
        }
    }

    public CallsAdapter(Context cx) {
        try {
            FileInputStream fileInputStream = cx.openFileInput("calls");
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            // The file holds one serialized ArrayList of CallItem. Any read or cast error is
            // swallowed and the list stays empty.
            callsList = (ArrayList<CallItem>) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        } catch (Exception ex) {
        }
        this.cx = cx;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        CallItem cl = callsList.get(position);
        // Empty name or number strings show the unknown2 text instead.
        holder.name.setText((cl.name.length() > 0) ? cl.name : holder.view.getContext().getString(R.string.unknown2));
        holder.number.setText((cl.number.length() > 0) ? cl.number : holder.view.getContext().getString(R.string.unknown2));
        if (cl.voiceTitle.length() == 0)
            holder.voice.setText(R.string.no_voice);
        else
            holder.voice.setText("\"" + cl.voiceTitle + "\"");
        // timeStamp is read as epoch milliseconds and formatted separately as date and time in the
        // default locale.
        java.util.Date date = new java.util.Date(cl.timeStamp);
        holder.date.setText(java.text.DateFormat.getDateInstance().format(date));
        holder.time.setText(java.text.DateFormat.getTimeInstance().format(date));

        Helper.setSmallCallerImage(holder.icon, cl);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time; notifyDataSetChanged rebinds every row, so
                // later clicks see current indexes.
                clicked(position);
            }
        });

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Context cx = v.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(cx);
                builder.setTitle(R.string.delete_call);
                builder.setMessage(R.string.delete_file_q);
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // prepareToDelete is called before removal, then the shortened
                                // list is saved and the call service restarted so the file and
                                // schedule match the list.
                                callsList.get(position).prepareToDelete();
                                callsList.remove(position);
                                Helper.saveCallsListToFile(cx, callsList);
                                Helper.startCallService(cx);
                                notifyDataSetChanged();
                            }
                        });
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();

                // Returning false reports the long press as unconsumed, while the dialog is still
                // shown.
                return false;
            }
        });


    }

    @Override
    public int getItemCount() {
        return callsList.size();
    }

    /**
     * Appends to the end and saves the whole list, so the new item gets index size-1.
     */
    public void addNew(Context cx, CallItem cl) {
        callsList.add(cl);
        Helper.saveCallsListToFile(cx, callsList);
        notifyDataSetChanged();
    }

    private void clicked(int position) {
        // Clicking the icon only refreshes all rows.
        notifyDataSetChanged();
    }
}
