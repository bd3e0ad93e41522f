/*
 * Shows the account's promotions in a list and lets the user share the app or open other screens
 * from the menu. onCreate starts an AsyncLoadPromotionsTask, or picks up the one kept across a
 * configuration change, while a progress dialog is shown. The task fetches the promotions off the
 * main thread and turns each into a PromotionRowModel with short dates and clickable links. When
 * it completes it calls back into whichever activity is attached, and update() binds the rows to a
 * PromotionsAdapter. The task holds the activity only through setActivity, so the activity must
 * detach itself before being recreated and reattach afterwards.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.model.Promotion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MorePromotions extends Activity implements View.OnClickListener {

    /**
     * Matches http or https followed by any run of characters other than whitespace, square
     * brackets, parentheses and commas. A URL stops at the first of those characters.
     */
    public static final String REG_EX_LINK_PATTERN = "https?://(?:[^\\s\\]\\)\\(\\,\\[])*";
    /**
     * Replacement used with replaceAll. $0 is the whole match, so each URL becomes an anchor whose
     * target and visible text are both that URL.
     */
    public static final String HTML_LINK = "<a href=\"$0\">$0</a>";
    private ProgressDialog dialog;
    private Intent intent;
    private Button shareButton;
    private ArrayList<PromotionRowModel> list;
    private ArrayList<Promotion> promotions;
    private PromotionsAdapter promotionsAdapter;
    private ListView listView;
    private SharedPreferences preferences;
    /**
     * Starts as the creation time. formatDate overwrites it on every successful parse, so a failed
     * parse formats whatever date was parsed last.
     */
    private Date date;
    private String accountNumber;
    /**
     * Written by the task's background work when no promotions come back, and read later in
     * onPostExecute.
     */
    private String error;
    private AsyncLoadPromotionsTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.promotions);
        initializeValues();
        shareButton.setOnClickListener(this);

        // Non-null only when onRetainNonConfigurationInstance of the previous instance returned a
        // task, meaning the screen was recreated rather than opened fresh.
        final Object data = getLastNonConfigurationInstance();
        if (data instanceof AsyncLoadPromotionsTask) {
            task = (AsyncLoadPromotionsTask) data;
            // A task still loading shows its progress on this screen too.
            if (!task.isCompleted()) {
                dialog = ProgressDialog.show(MorePromotions.this, null, getResources().getString(R.string.message_loading_promotions), true);
            }
            task.setActivity(this);
        } else {
            // A fresh start always shows the dialog before starting the task, because
            // onPostExecute dismisses whatever dialog the attached activity holds.
            dialog = ProgressDialog.show(MorePromotions.this, null, getResources().getString(R.string.message_loading_promotions), true);
            task = new AsyncLoadPromotionsTask(this);
            task.execute("");
        }
    }

    private void initializeValues() {
        list = new ArrayList<PromotionRowModel>();
        listView = (ListView) findViewById(R.id.mylist5);
        shareButton = (Button) findViewById(R.id.buttonShareAppPromotions);
        // Both this class and MoreSettings read and write this same preferences file.
        preferences = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
        accountNumber = preferences.getString("account_number", "");
        date = new Date();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The dialog belongs to this window, which is about to go away. The new instance shows its
        // own dialog if the task is still running.
        if (dialog != null) {
            dialog.dismiss();
        }
        // Detaching stops onPostExecute and setActivity from calling back into an activity that is
        // being destroyed. The returned task is picked up again in onCreate.
        task.setActivity(null);
        return task;
    }

    /**
     * Runs only through notifyActivityTaskCompleted, which is after the task's list has been
     * filled. An empty list simply yields an empty ListView.
     */
    private void onTaskCompleted() {
        list = task.getPromotionsList();
        update();
    }

    private void update() {
        // A new adapter is built on every completion. Its toggle state starts cleared, sized to
        // the current list.
        promotionsAdapter = new PromotionsAdapter(MorePromotions.this, R.layout.promotions_item, list);

        listView.setAdapter(promotionsAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setTextFilterEnabled(true);
        listView.setClickable(false);
        listView.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonShareAppPromotions:
                showShareDialog();
                break;
        }
    }

    public void showShareDialog() {
        Log.v(getClass().getSimpleName(), "Show Shared App dialog");
        AlertDialog.Builder dialogClick = new AlertDialog.Builder(this);
        dialogClick.setTitle(getResources().getString(R.string.message_share));
        // The item index follows the order of the share string array: 0 opens email, 1 opens
        // Facebook, 2 opens Twitter. Any other index does nothing.
        dialogClick.setItems(R.array.share, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Log.i(getClass().getSimpleName(), "item " + item + " selected.");
                switch (item) {
                    case 0:
                        intent = new Intent(MorePromotions.this, SendEmail.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(MorePromotions.this, FacebookShare.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(MorePromotions.this, TwitterShare.class);
                        startActivity(intent);
                        break;
                }
            }
        });
        final Dialog shareDialog = dialogClick.create();
        shareDialog.show();
        // The window attributes are changed after show(), so the list of share choices sits at the
        // bottom of the screen.
        final Window window = shareDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
    }

    /**
     * Reduces a timestamp of the form year-month-day hour:minute:second to just its year-month-day
     * part. For example, 2020-03-05 10:15:00 gives 2020-03-05. On a ParseException the stack trace
     * is printed and the date field keeps its previous value.
     */
    private String formatDate(String dateString) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        try {
            date = df.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd");
        return timeformat.format(date);
    }

    /**
     * Opens in the browser a credit page whose query carries the stored account number. The number
     * may be empty if none is saved.
     */
    private void addCredit() {
        SharedPreferences prefs = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
        String accountNum = prefs.getString("account_number", "");
        final String url = "https://www.voiceservice.example/iphone/trans_choice.cfm?acc=" + accountNum;
        final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(myIntent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is cleared and inflated again each time it is about to be shown, so items never
        // pile up.
        menu.clear();
        inflater.inflate(R.menu.contextmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("ITEM", "Item: " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.contextMenuText1:
                Intent intent = new Intent(this, TabWidget.class);
                intent.putExtra("menu_call", true);
                // CLEAR_TOP brings back an existing TabWidget and removes the activities above it,
                // instead of stacking a new one. The extra tells it the call item was chosen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case R.id.contextMenuText2:
                addCredit();
                break;
        }
        return true;
    }

    /**
     * Holds the strings shown in one row. The from and to strings already carry the leading space
     * added by the task.
     */
    class PromotionRowModel {
        private String m_Title;
        private String m_From;
        private String m_To;
        private String m_Details;

        PromotionRowModel(String title, String from, String to, String details) {
            m_Title = title;
            m_From = from;
            m_To = to;
            m_Details = details;
        }

        public String getTitle() {
            return m_Title;
        }

        public String getFrom() {
            return m_From;
        }

        public String getTo() {
            return m_To;
        }

        public String getDetails() {
            return m_Details;
        }
    }

    class PromotionsAdapter extends ArrayAdapter<PromotionRowModel> {
        private ArrayList<PromotionRowModel> m_Items;
        /**
         * One flag per row, true while that row shows its full details. The array is sized once
         * from the list given to the constructor.
         */
        private boolean[] selectedList;

        public PromotionsAdapter(Context context, int textViewResourceId, ArrayList<PromotionRowModel> items) {
            super(context, textViewResourceId, items);
            m_Items = items;
            selectedList = new boolean[m_Items.size()];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // The row is fetched before the view is inflated or reused, so a recycled view is
            // always refilled with this position's data.
            PromotionRowModel row = m_Items.get(position);
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // A view is inflated only when the ListView has none to recycle.
                v = vi.inflate(R.layout.promotions_item, null);
            }
            if (row != null) {
                TextView title = (TextView) v.findViewById(R.id.promotionsTitle);
                TextView from = (TextView) v.findViewById(R.id.promotionsFrom);
                TextView to = (TextView) v.findViewById(R.id.promotionsTo);
                TextView details = (TextView) v.findViewById(R.id.promotionsDetails);
                if (title != null) {
                    title.setText(row.getTitle());
                }
                if (from != null) {
                    from.setText((row.getFrom()));
                }
                if (to != null) {
                    to.setText((row.getTo()));
                }
                if (details != null) {
                    details.setMovementMethod(LinkMovementMethod.getInstance());
                    details.setLinksClickable(true);
                    // The text is cut after the markup is read, so no link tag is split.
                    final CharSequence full = Html.fromHtml(row.getDetails());
                    // Keeps the first half of the rendered characters, rounded down, then appends
                    // an ellipsis. For example, 41 characters keep the first 20. Empty details
                    // show just the ellipsis.
                    final CharSequence shortened = TextUtils.concat(full.subSequence(0, full.length() / 2), "...");
                    details.setText(shortened);
                    // Clicking toggles between the shortened and the full details text
                    details.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads and flips the flag for the position captured when this view
                            // was bound, then shows the matching text.
                            if (!selectedList[position]) {
                                details.setText(Html.fromHtml((row.getDetails())));
                                selectedList[position] = true;
                            } else {
                                details.setText(shortened);
                                selectedList[position] = false;
                            }
                        }
                    });
                }
            }
            return v;
        }
    }

    /**
     * Inner, non-static task. accountNumber, promotions and error are fields of the activity that
     * created it, while context is the activity currently attached, which can be a later instance.
     */
    public class AsyncLoadPromotionsTask extends AsyncTask<String, Integer, Boolean> {
        private MorePromotions context;
        private ArrayList<PromotionRowModel> list;
        /**
         * Set on the main thread in onPostExecute. It lets a reattaching activity learn that the
         * result is already there.
         */
        private boolean _isCompleted;

        public boolean isCompleted() {
            return _isCompleted;
        }

        public ArrayList<PromotionRowModel> getPromotionsList() {
            return list;
        }

        private AsyncLoadPromotionsTask(MorePromotions context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A new list is made each time the task runs, so getPromotionsList returns only this
            // run's rows.
            list = new ArrayList<PromotionRowModel>();
            DataRequest data = new DataRequest();
            // The whole result for the account comes from one request. A null result is taken as a
            // failure.
            promotions = data.getPromotions(accountNumber);
            if (promotions != null) {
                for (Promotion promotion : promotions) {
                    String title = promotion.getM_PromotionName();
                    // A leading space is added only when the row is built, so these strings hold
                    // just the date.
                    String from = formatDate(promotion.getM_PFrom());
                    String to = formatDate(promotion.getM_PTo());
                    String details = promotion.getM_DetailsURL();
                    // Every URL inside the details text is wrapped in an anchor. Html.fromHtml in
                    // getView later turns these anchors into clickable links.
                    Pattern p = Pattern.compile(REG_EX_LINK_PATTERN);
                    Matcher m = p.matcher(details);
                    details = m.replaceAll(HTML_LINK);
                    list.add(new PromotionRowModel(title, " " + from, " " + to, details));
                }
                return true;
            } else {
                // getResources resolves through the activity that created the task.
                error = getResources().getString(R.string.message_no_internet_connection);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is the one of the screen the task reports to now.
            if (context != null && context.dialog != null) {
                context.dialog.dismiss();
            }
            // Set before notifying, so an activity that attaches later through setActivity still
            // receives the result.
            _isCompleted = true;
            if (result) {
                notifyActivityTaskCompleted();
            } else {
                // On failure an empty error falls back to a generic message, and a null one to the
                // no-connection message.
                if (error != null) {
                    if (error.length() > 0) {
                        GuiUtils.showErrorDialog(context, error);
                    } else {
                        GuiUtils.showErrorDialog(context, getResources().getString(R.string.message_something_wrong));
                    }
                } else {
                    GuiUtils.showErrorDialog(context, getResources().getString(R.string.message_no_internet_connection));
                }
            }
        }

        public String getError() {
            return error;
        }

        /**
         * Called with null on detach and with the new activity on reattach. If the task has
         * already finished, attaching delivers the completion at once.
         */
        private void setActivity(MorePromotions context) {
            this.context = context;
            if (_isCompleted) {
                notifyActivityTaskCompleted();
            }
        }

        /**
         * Without an attached activity the result waits until setActivity is called again.
         */
        private void notifyActivityTaskCompleted() {
            if (null != context) {
                context.onTaskCompleted();
            }
        }
    }
}
