/*
 * Holds one page stack: the index of the web view now shown and the list of web views pushed onto
 * that stack.
 */
package com.evratia.mplanet.common.vo;

import com.evratia.mplanet.common.ComWebView;

import java.util.ArrayList;

public class ComPageVO {
    /**
     * Starts at -1 with a null list, so a list must be set before ChangePage grows it.
     */
    private int pageIndex = -1;
    private ArrayList<ComWebView> pageList = null;

	public int getPageIndex() {
		return pageIndex;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	public ArrayList<ComWebView> getPageList() {
		return pageList;
	}

    public void setPageList(ArrayList<ComWebView> pageList) {
        this.pageList = pageList;
    }
}
