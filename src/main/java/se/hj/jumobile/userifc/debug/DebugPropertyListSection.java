/*
 * Renders a titled list of name/value rows into a given parent layout. Callers build it with an
 * optional list, may add more pairs, and then call addItemsToParent once to inflate the section
 * and attach it. Empty titles collapse entirely, while empty row texts go invisible but keep their
 * space.
 */
package se.hj.jumobile.userifc.debug;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.hj.jumobile.R;

public class DebugPropertyListSection {
   private final LayoutInflater inflater;
   private final LinearLayout parentLayout;
   private final String sectionTitle;
   /**
    * Holds the caller's list itself rather than a copy, so addProperty also appends to that list.
    * A null argument is replaced with a new empty list.
    */
   private ArrayList<NameValuePair> items;
   
   public DebugPropertyListSection(
         LayoutInflater inflater,
         LinearLayout parentLayout,
         String sectionTitle,
         ArrayList<NameValuePair> items) {
      this.inflater = inflater;
      this.parentLayout = parentLayout;
      this.sectionTitle = sectionTitle;
      this.items = items;
      if (this.items == null) {
         this.items = new ArrayList<NameValuePair>();
      }

   }
   
   /**
    * Pairs only show up if they are added before addItemsToParent, because rows are built only
    * during that call.
    */
   public void addProperty(String name, String value) {
      items.add(new BasicNameValuePair(name, value));
   }
   
   public void addProperty(NameValuePair nvp) {
      if (nvp != null) {
         items.add(nvp);
      }
   }
   
   public void addItemsToParent() {
      // Each call inflates and attaches a new section, so calling it twice shows the rows twice.
      View sectionLayout = inflater.inflate(R.layout.debug_property_list_section, null);
      TextView title = (TextView) sectionLayout.findViewById(R.id.debug_property_list_section_title);
      LinearLayout contentLayout = (LinearLayout) sectionLayout.findViewById(R.id.debug_property_list_section_contents);
      setTextOrRemove(title, sectionTitle);
      
      for (NameValuePair nvp: items) {
         View row = inflater.inflate(R.layout.debug_property_list_item, null);
         // A null name or value skips setTextOrHide, which leaves that view's text as the layout
         // defines it.
         if (row != null) {
            TextView t1 = (TextView) row.findViewById(R.id.t1);
            TextView t2 = (TextView) row.findViewById(R.id.t2);
            setTextOrHide(t1, nvp.getName());
            setTextOrHide(t2, nvp.getValue());
            contentLayout.addView(row);
         }
      }
      parentLayout.addView(sectionLayout);
   }

   /**
    * INVISIBLE keeps the empty view's space, so a row missing one half keeps its other column in
    * place.
    */
   protected void setTextOrHide(TextView textView, String value) {
      if (textView != null && value != null) {
         if (value.length() == 0) {
            textView.setVisibility(View.INVISIBLE);
         } else {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * GONE collapses the title completely when it is empty.
    */
   protected void setTextOrRemove(TextView textView, String value) {
      if (textView != null && value != null) {
         if (value.length() == 0) {
            textView.setVisibility(View.GONE);
         } else {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
         }
      }
   }
}
