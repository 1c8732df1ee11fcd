/*
 * Activity that lists the FAQ questions as a single-choice list and opens the viewer screen for
 * whichever row is tapped. During creation it builds an FAQ at index 0 only to get the question
 * list for the adapter. Each tap replaces faq_selected with a new FAQ for that row, and inspectFaq
 * sends it to the viewer as a Serializable extra under FAQVIEWER. Fade animations are applied both
 * on entry and on pause.
 */
package com.bririra.werewolfmafia;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class FAQS extends AbstractActivity {

    /**
     * Extra key under which the selected FAQ is stored; the viewer reads it through this constant,
     * so both screens use the same key.
     */
    public static final String FAQVIEWER = "com.cyanided.wwmafia.FAQVIEWER";

    // class variables from the view that need to be updated
    private ListView faq_list;
    private TextView faq_description;
    /**
     * Replaced on every row tap, always before inspectFaq runs.
     */
    private FAQ faq_selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);
        setupActionBar();
        setTitle("Info");
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        //building the FAQ object
        faq_selected = new FAQ(0);

        //setting up list
        CustomListAdapter listAdapter = new CustomListAdapter(this, R.layout.list_view, faq_selected.getAllFAQs());
        faq_list = (ListView) findViewById(R.id.faqs_list);
        faq_list.setAdapter(listAdapter);
        faq_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        //setting up listener to open the selected FAQ in the viewer
        faq_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position doubles as the FAQ index, which holds because the adapter was
                // built from that same ordered list.
                faq_selected = new FAQ(position);
                inspectFaq();
            }

            public void onNothingSelected(AdapterView parentView) {
            }
        });
    }

    /**
     * Sends whatever faq_selected holds, so the caller must set it to the tapped entry first.
     */
    private void inspectFaq() {

        // Intent to trigger Info activity
        Intent intent = new Intent(this, FAQViewer.class);

        // Add FAQ object
        Bundle extras = new Bundle();
        extras.putSerializable(FAQVIEWER, faq_selected);
        intent.putExtras(extras);

        startActivity(intent);

    }

    @Override
 	protected void onPause() {
 		super.onPause();
         // Applying the fade again when leaving gives the same transition in both directions.
         overridePendingTransition(R.anim.fadein, R.anim.fadeout);
 	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow goes to the parent activity declared for this screen instead of
                // simply going back.
                NavUtils.navigateUpFromSameTask(this);
                returnVal = true;
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;

    }

    /** Closes the FAQ list */
    public void faqsDone(View view) {
        finish();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // The action bar only exists from API 11, so earlier devices skip the Up button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
