/*
 * Lists security questions with their answers, one row per item. Each row is inflated from the
 * layout resource passed to the constructor, which must contain TextViews with the ids question
 * and answer.
 */
package com.fendaTro.OpenMobile.Ui.misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.profile.SecurityQuestion;

import com.fendaTro.OpenMobile.R;

import java.util.List;

public class QuestionAdapter extends ArrayAdapter<SecurityQuestion> {

    private int layoutResId;
    private LayoutInflater inflater;

    public QuestionAdapter(Context context, int resource, List<SecurityQuestion> objects) {
        super(context, resource, objects);
        this.layoutResId = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call instead of reusing convertView. With no parent,
        // layout parameters from the root of the XML are not applied.
        View view = inflater.inflate(layoutResId, null);
        SecurityQuestion question = getItem(position);
        ((TextView)view.findViewById(R.id.question)).setText(question.getQuestion());
        ((TextView) view.findViewById(R.id.answer)).setText(question.getAnswer());
        return view;
    }
}
