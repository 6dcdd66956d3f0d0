/*
 * Binds a single reader page: a FrameLayout root with a card view and an image view found beneath
 * it. The inflate overloads and bind follow one path. They inflate the page layout, optionally
 * attach it, then resolve the card and image views, failing with the missing id's resource name if
 * either is absent.
 */
package com.solvitix.photoalbumviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solvitix.photoalbumviewer.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemReaderPageBinding implements ViewBinding {

  private final FrameLayout rootView;

  public final MaterialCardView pageCard;

  public final ImageView pageImageView;

  private ItemReaderPageBinding(FrameLayout rootView, MaterialCardView pageCard,
      ImageView pageImageView) {
    this.rootView = rootView;
    this.pageCard = pageCard;
    this.pageImageView = pageImageView;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ItemReaderPageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemReaderPageBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_reader_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemReaderPageBinding bind(View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      id = R.id.pageCard;
      MaterialCardView pageCard = ViewBindings.findChildViewById(rootView, id);
      if (pageCard == null) {
        break missingId;
      }

      id = R.id.pageImageView;
      ImageView pageImageView = ViewBindings.findChildViewById(rootView, id);
      if (pageImageView == null) {
        break missingId;
      }

      // Only the root is cast, to FrameLayout. The card and image references take their types from
      // the lookup's generic return, so a view of the wrong class under either id would fail with
      // a ClassCastException at its assignment.
      return new ItemReaderPageBinding((FrameLayout) rootView, pageCard, pageImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
