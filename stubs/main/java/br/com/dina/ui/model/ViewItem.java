/*
 * Stand-in for android-uitableview's ViewItem (br.com.dina.ui), which no package registry serves:
 * one row of a UITableView that shows a caller-built view.
 */
package br.com.dina.ui.model;

import android.view.View;

public class ViewItem {

    private final View view;

    public ViewItem(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
