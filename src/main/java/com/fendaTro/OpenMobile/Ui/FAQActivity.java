/*
 * Loads the help content that ConfigManager parses into SecurityQuestion entries and lists them in
 * faq_list through QuestionAdapter, one faq_list_item row each.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.widget.ListView;

import app.profile.ConfigManager;
import app.profile.SecurityQuestion;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.misc.QuestionAdapter;

import java.util.List;

/**
 * Frequently asked questions: the question and answer pairs of the profile's help file.
 */
public class FAQActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_activity);
        setTitle(R.string.help_faq);

        List<SecurityQuestion> questions = ConfigManager.getInstance(getApplicationContext())
                .getParsedHelpContent(getApplicationContext());
        ListView list = (ListView) findViewById(R.id.faq_list);
        list.setAdapter(new QuestionAdapter(this, R.layout.faq_list_item, questions));
    }
}
