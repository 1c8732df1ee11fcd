/*
 * Screen that shows one FAQ's question and answer, using the FAQ object the list screen put into
 * the launching Intent. It reads the extra under the list screen's key, finds its two text views
 * and fills them once during creation, with no later refresh or other state.
 */
package com.bririra.werewolfmafia;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

public class FAQViewer extends AbstractActivity{

    public static final String FAQVIEWER = "com.cyanided.wwmafia.FAQVIEWER";

    // class variables from the view that need to be updated
    private ImageView faqImage;
    private TextView faqViewerQuestion;
    private TextView faqViewerAnswer;

    private FAQ faq_selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqviewer);
        setupActionBar();
        setTitle("Info");
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        //get FAQ object from FAQS
        Bundle extras = getIntent().getExtras();
        // The text setup below expects the launching Intent to carry the FAQ extra; faq_selected
        // is only assigned when extras exist.
        if (extras != null) {
            // Uses the key constant from FAQS, the same one inspectFaq used to store the object.
            this.faq_selected = (FAQ) extras.getSerializable(FAQS.FAQVIEWER);
        }

        faqViewerQuestion = (TextView) findViewById(R.id.faqviewer_question);
        faqViewerAnswer = (TextView) findViewById(R.id.faqviewer_answer);

        faqViewerQuestion.setText(faq_selected.getQuestion());
        // The answer text already ends with the blank lines that FAQ.getAnswer appends.
        faqViewerAnswer.setText(faq_selected.getAnswer());

    }

    @Override
 	protected void onPause() {
 		super.onPause();
         overridePendingTransition(R.anim.fadein, R.anim.fadeout);
 	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                returnVal = true;
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
