/*
 * Callback reporting a click inside a list row, with its position and action type.
 */
package com.elmelor.app.api;

import android.view.View;

public interface ListItemClickInterface {
	public abstract void onClick(View v, View parent, int pos,int type);
}
