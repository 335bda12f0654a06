/*
 * Lets the user pick a contest from a list loaded off the main thread, then returns the pick to
 * the caller. onCreate binds the views and calls initActivity. initValue fills the header from
 * intent extras, attaches the adapter over an empty contestList and starts GetContestListTask.
 * That task swaps in the parsed list and notifies the adapter, which reads contestList on every
 * call. A tap writes the chosen contest's title, dates, id and url into the launching intent and
 * finishes with RESULT_OK.
 */
package com.vellelia.hcamera.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.datamodels.CurrentContestData;
import com.vellelia.hcamera.parsers.ContestParser;
import com.vellelia.hcamera.utils.Logger;

import java.util.ArrayList;

public class SelectContestActivity extends CoreActivity {
    TextView tvCurrentContestName, tvCurrentContestDate;
    ListView lvSelectContest;
    SelectContestAdapter adapter;
    /**
     * Replaced as a whole by the task's result, never appended to. Because the adapter reads this
     * field on each call, reassigning it and then calling notifyDataSetChanged is enough to
     * refresh the rows.
     */
    ArrayList<CurrentContestData> contestList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contest);
        tvCurrentContestName = (TextView) findViewById(R.id.tv_contest_name);
        tvCurrentContestDate = (TextView) findViewById(R.id.tv_contest_date);
        lvSelectContest = (ListView) findViewById(R.id.lv_select_contest);

        initActivity();
    }

    @Override
    protected void initController() {

    }

    @Override
    protected void initValue() {
        tvCurrentContestName.setText(getIntent().getStringExtra("current_contest_name"));
        tvCurrentContestDate.setText(getIntent().getStringExtra("current_contest_date"));
        contestList = new ArrayList<CurrentContestData>();
        adapter = new SelectContestAdapter();
        lvSelectContest.setAdapter(adapter);
        lvSelectContest.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?>parent, View view, int position, long id) {
                // Reuses the intent that started this activity, so extras that came in travel back
                // too. current_contest_name is overwritten with the picked title, while
                // current_contest_date stays as it arrived.
                Intent intentResult = getIntent();
                intentResult.putExtra("current_contest_name",contestList.get(position)
                        .getTitle());
                intentResult.putExtra("current_contest_start_date",contestList.get(position)
                        .getStartDate());
                intentResult.putExtra("current_contest_end_date",contestList.get(position).getEndDate());
                // The id is the one getItemId returned, the contest's getId(), narrowed to int by
                // the cast.
                intentResult.putExtra("current_contest_id",(int)id);
                intentResult.putExtra("current_contest_url", contestList.get(position)
                        .getUrl());
                setResult(Activity.RESULT_OK,intentResult);
                finish();
            }
        });
        // doInBackground ignores its argument, so the empty string carries nothing.
        new GetContestListTask().execute("");
    }

    @Override
    protected void cleanUp() {

    }

    /**
     * Caches a row's two text views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView tvContestName, tvContestDate;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.onStartLog(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.onStopLog(this);
    }

    class SelectContestAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public SelectContestAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reports zero rows while the list is null, so the ListView never calls getView then.
            return contestList != null ? contestList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return contestList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return contestList.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated with no parent and tagged with a new holder. A recycled row
            // takes its holder back from the tag, and both kinds are then filled from the same
            // data.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_contest_itemlist, null);
                holder = new ViewHolder();
                holder.tvContestName = (TextView) convertView.findViewById(R.id.tv_contest_name);
                holder.tvContestDate = (TextView) convertView.findViewById(R.id.tv_contest_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CurrentContestData data = contestList.get(position);
            holder.tvContestName.setText(data.getTitle());
            // The date column shows the contest's end date text, not its start date.
            holder.tvContestDate.setText(data.getEndDateText());
            return convertView;
        }

    }

    class GetContestListTask extends AsyncTask<String, Integer, ArrayList<CurrentContestData>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept until onPostExecute, which dismisses it whether or not loading worked.
            showProgressDialog("", getString(R.string.loading), true);
        }

        @Override
        protected ArrayList<CurrentContestData> doInBackground(String... params) {
            // Any failure is logged and answers null, so onPostExecute closes the progress dialog
            // and keeps the list as it was.
            try {
                return ContestParser.getContestList();
            } catch (Throwable t) {
                Log.e("error", "doInBackground error", t);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<CurrentContestData> result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            // A null result leaves the current list, empty on first load, on screen.
            if (result != null) {
                contestList = result;
                adapter.notifyDataSetChanged();
            }
        }

    }

}
