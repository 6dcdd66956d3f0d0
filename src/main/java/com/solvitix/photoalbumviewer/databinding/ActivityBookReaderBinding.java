/*
 * Wraps the inflated reader layout and holds direct references to its export button, page counter,
 * title text and page pager. An instance comes from one of the inflate methods, which inflate the
 * layout and pass the root to bind, or from calling bind on an existing root. bind looks each
 * required child up once, so later code reads fields instead of searching the tree. It throws if
 * any child is absent.
 */
package com.solvitix.photoalbumviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.solvitix.photoalbumviewer.R;

public final class ActivityBookReaderBinding implements ViewBinding {

  private final LinearLayout rootView;

  public final Button exportPdfButton;

  public final TextView readerPageCounterText;

  public final TextView readerTitleText;

  public final ViewPager2 readerViewPager;

  /**
   * Private so that instances come only from bind, which has already checked every view for null.
   */
  private ActivityBookReaderBinding(LinearLayout rootView, Button exportPdfButton,
      TextView readerPageCounterText, TextView readerTitleText, ViewPager2 readerViewPager) {
    this.rootView = rootView;
    this.exportPdfButton = exportPdfButton;
    this.readerPageCounterText = readerPageCounterText;
    this.readerTitleText = readerTitleText;
    this.readerViewPager = readerViewPager;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityBookReaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to inflate with attach set to false, so the root gets layout parameters from
   * that parent without being added to it. It is added below only when asked, so parent must be
   * non-null whenever attachToParent is true.
   */
  public static ActivityBookReaderBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_book_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityBookReaderBinding bind(View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      id = R.id.exportPdfButton;
      Button exportPdfButton = ViewBindings.findChildViewById(rootView, id);
      if (exportPdfButton == null) {
        break missingId;
      }

      id = R.id.readerPageCounterText;
      TextView readerPageCounterText = ViewBindings.findChildViewById(rootView, id);
      if (readerPageCounterText == null) {
        break missingId;
      }

      id = R.id.readerTitleText;
      TextView readerTitleText = ViewBindings.findChildViewById(rootView, id);
      if (readerTitleText == null) {
        break missingId;
      }

      id = R.id.readerViewPager;
      ViewPager2 readerViewPager = ViewBindings.findChildViewById(rootView, id);
      if (readerViewPager == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException rather than the missing-view error.
      return new ActivityBookReaderBinding((LinearLayout) rootView, exportPdfButton,
          readerPageCounterText, readerTitleText, readerViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
