package com.dranobex.android.controller;

import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

/**
 * Plain buttons that act as one choice: a click selects its button and deselects the others. Each
 * button is known by the index it was added with.
 */
public class ButtonGroup implements View.OnClickListener
{
	private final SparseArray<Button> buttons = new SparseArray<Button>();
	private int selected = -1;

	public void addButton(Button button, boolean selected, int index)
	{
		buttons.put(index, button);
		button.setOnClickListener(this);
		button.setSelected(false);
		if (selected)
			setSelected(index);
	}

	public void setSelected(int index)
	{
		selected = index;
		for (int i = 0; i < buttons.size(); i++)
			buttons.valueAt(i).setSelected(buttons.keyAt(i) == index);
	}

	/** @return the index of the chosen button, -1 while none is chosen */
	public int getSelectedIndex()
	{
		return selected;
	}

	/** @return the chosen button, null while none is chosen */
	public Button getSelected()
	{
		return buttons.get(selected);
	}

	public void onClick(View v)
	{
		setSelected(buttons.keyAt(buttons.indexOfValue((Button) v)));
	}
}
