/*
 * Single-method callback that receives the Bar of the clicked entry.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/** Click on one entry of a trend graph. */
public interface OnTrendItemClickListener {

    void onItemClick(Bar bar);
}
