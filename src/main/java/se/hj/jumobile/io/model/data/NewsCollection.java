/*
 * Serializable wrapper for a list of news entries, null until assigned.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsCollection implements Serializable {
    private static final long serialVersionUID = 1L;
	public ArrayList<NewsData> newsEntries;
}
