/*
 * Binds the bookshelf layout: it inflates or takes a root view and resolves the book list,
 * empty-state hint and import button into final fields in one pass. Both inflate overloads end in
 * bind, which checks the three children in order and throws on the first one absent, so any
 * instance it returns has all fields non-null.
 */
package com.solvitix.photoalbumviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solvitix.photoalbumviewer.R;

public final class ActivityBookshelfBinding implements ViewBinding {

  private final LinearLayout rootView;

  public final RecyclerView bookshelfRecyclerView;

  public final TextView emptyHintText;

  public final Button importButton;

  private ActivityBookshelfBinding(LinearLayout rootView, RecyclerView bookshelfRecyclerView,
      TextView emptyHintText, Button importButton) {
    this.rootView = rootView;
    this.bookshelfRecyclerView = bookshelfRecyclerView;
    this.emptyHintText = emptyHintText;
    this.importButton = importButton;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityBookshelfBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityBookshelfBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating against the parent without attaching lets the root take that parent's layout
    // parameters. Attaching happens separately below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_bookshelf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityBookshelfBinding bind(View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      id = R.id.bookshelfRecyclerView;
      RecyclerView bookshelfRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfRecyclerView == null) {
        break missingId;
      }

      id = R.id.emptyHintText;
      TextView emptyHintText = ViewBindings.findChildViewById(rootView, id);
      if (emptyHintText == null) {
        break missingId;
      }

      id = R.id.importButton;
      Button importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException, not with the missing-view message.
      return new ActivityBookshelfBinding((LinearLayout) rootView, bookshelfRecyclerView,
          emptyHintText, importButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
