/*
 * Holds the views of one bookshelf entry under a LinearLayout root: cover image, date text, title
 * text and delete button. An entry is built by inflate, or by bind on an already inflated row.
 * bind resolves the four children once and throws an exception naming the first id it cannot find.
 */
package com.solvitix.photoalbumviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solvitix.photoalbumviewer.R;

public final class ItemBookBinding implements ViewBinding {

  private final LinearLayout rootView;

  public final ImageView bookCoverImage;

  public final TextView bookDateText;

  public final TextView bookTitleText;

  public final ImageButton deleteBookButton;

  private ItemBookBinding(LinearLayout rootView, ImageView bookCoverImage, TextView bookDateText,
      TextView bookTitleText, ImageButton deleteBookButton) {
    this.rootView = rootView;
    this.bookCoverImage = bookCoverImage;
    this.bookDateText = bookDateText;
    this.bookTitleText = bookTitleText;
    this.deleteBookButton = deleteBookButton;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater cannot build layout parameters for the root, so layout attributes
   * set on the row's root element are not applied.
   */
  public static ItemBookBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemBookBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order cover, date, title, delete. If both the date and delete views were
   * absent, id would stop at R.id.bookDateText and only that name would appear in the message.
   */
  public static ItemBookBinding bind(View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      id = R.id.bookCoverImage;
      ImageView bookCoverImage = ViewBindings.findChildViewById(rootView, id);
      if (bookCoverImage == null) {
        break missingId;
      }

      id = R.id.bookDateText;
      TextView bookDateText = ViewBindings.findChildViewById(rootView, id);
      if (bookDateText == null) {
        break missingId;
      }

      id = R.id.bookTitleText;
      TextView bookTitleText = ViewBindings.findChildViewById(rootView, id);
      if (bookTitleText == null) {
        break missingId;
      }

      id = R.id.deleteBookButton;
      ImageButton deleteBookButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteBookButton == null) {
        break missingId;
      }

      return new ItemBookBinding((LinearLayout) rootView, bookCoverImage, bookDateText,
          bookTitleText, deleteBookButton);
    }
    // getResourceName returns the package-qualified name, of the form package:id/entry, and throws
    // Resources.NotFoundException if the id is unknown to the resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
