/*
 * Row view for the history list that holds the HistoryRow it shows and looks up each child view on
 * first use, caching it in a field so later calls skip findViewById. Its checked state lives in
 * the child radio button, which lets a single-choice ListView mark the selected row through the
 * Checkable interface. The indent marker shows whether the row's message has been played.
 */
package com.obmetra.ptt;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obmetra.ptt.state.HistoryRow;

public class HistoryRowView extends LinearLayout implements Checkable {

	View			_viewIndentMarker, _viewIndent;
	TextView		_textFrom, _textTo, _textDate, _textDateLabel;
	RadioButton		_radio;
	ImageView		_photo;
	ViewGroup		_rowFrom;
	HistoryRow		_row;
	
	public HistoryRowView(Context context) {
		super(context);
	}
	
	public HistoryRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HistoryRow getHistoryRow() {
		return _row;
	}

	/**
	 * Only stores the reference; no child view is updated here.
	 */
	public void setHistoryRow(HistoryRow row) {
		_row = row;
	}

	public View getViewIndent() {
		if (_viewIndent == null)
			_viewIndent = findViewById(R.id.indent);
		return _viewIndent;
	}
	
	public View getViewIndentMarker() {
		if (_viewIndentMarker == null)
			_viewIndentMarker = findViewById(R.id.indentMarker);
		return _viewIndentMarker;
	}
	
	public ImageView getPhoto() {
		if (_photo == null)
			_photo = (ImageView)findViewById(R.id.photo);
		return _photo;
	}
	
	public ViewGroup getRowFrom() {
		if (_rowFrom == null)
			_rowFrom = (ViewGroup)findViewById(R.id.fromRow);
		return _rowFrom;
	}
	
	public TextView getTextViewFrom() {
		if (_textFrom == null)
			_textFrom = (TextView)findViewById(R.id.from);
		return _textFrom;
	}

	public TextView getTextViewTo() {
		if (_textTo == null)
			_textTo = (TextView)findViewById(R.id.to);
		return _textTo;
	}

	public TextView getTextViewDateLabel() {
		if (_textDateLabel == null)
			_textDateLabel = (TextView)findViewById(R.id.dateLabel);
		return _textDateLabel;
	}

	public TextView getTextViewDate() {
		if (_textDate == null)
			_textDate = (TextView)findViewById(R.id.date);
		return _textDate;
	}
	
	public RadioButton getRadioButton() {
		if (_radio == null)
			_radio = (RadioButton)findViewById(R.id.btnRadio);
		return _radio;
	}

	@Override
	public boolean isChecked() {
		return getRadioButton().isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		// Checking goes through the enclosing RadioGroup rather than the button itself, and
		// unchecking clears the whole group; both need a radioGroup child in the layout, since a
		// null group would make these calls throw.
		RadioGroup group = (RadioGroup)findViewById(R.id.radioGroup);
		if (checked) {
			group.check(R.id.btnRadio);
		} else {
			group.clearCheck();
		}
	}

	@Override
	public void toggle() {
		// Toggles the button directly, bypassing the RadioGroup used by setChecked.
		getRadioButton().toggle();
	}

	public void updateIndentMarker(HistoryRow historyRow) {
		// Unplayed rows get a green marker; played rows have the background removed, so the marker
		// shows nothing.
		if (historyRow.getPlayed()) {
			getViewIndentMarker().setBackgroundDrawable(null);
		} else {
			getViewIndentMarker().setBackgroundColor(Color.GREEN);
		}
	}
	
}
