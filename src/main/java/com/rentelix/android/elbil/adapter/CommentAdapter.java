/*
 * Fills comment_item rows from a list of JsonComment. getView reuses the recycled row it is handed
 * or inflates a new one, then sets the user, the comment text and the formatted date.
 */
package com.rentelix.android.elbil.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.firebase.JsonComment;

import java.util.ArrayList;

/**
 * Rows for a station's comments: the user, the comment and its date.
 */
public class CommentAdapter extends ArrayAdapter<JsonComment> {

	public CommentAdapter(Context context, ArrayList<JsonComment> aList) {
		// Resource id 0 is passed because getView inflates its own layout and never uses the base
		// class's view.
		super(context, 0, aList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {

			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the layout's root layout parameters are not applied.
			v = vi.inflate(R.layout.comment_item, null);

		}

		JsonComment o = getItem(position);
		// A null item skips binding and returns the row unchanged.
		if (o != null) {
			TextView user = (TextView) v.findViewById(R.id.commentUser);
			TextView text = (TextView) v.findViewById(R.id.commentText);
			TextView date = (TextView) v.findViewById(R.id.commentDate);

			user.setText(o.user);
			text.setText(o.comment);
			date.setText(o.getNiceDate());
		}
		return v;
	}
}
