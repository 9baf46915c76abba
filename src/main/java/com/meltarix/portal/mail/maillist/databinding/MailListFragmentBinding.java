package com.meltarix.portal.mail.maillist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.meltarix.portal.mail.maillist.R;

/**
 * Holds the views of the mail list fragment layout; built only through bind or inflate.
 */
public final class MailListFragmentBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton composeFab;

  @NonNull
  public final FrameLayout fabContainer;

  @NonNull
  public final FrameLayout filterMenuContainer;

  @NonNull
  public final TextView mailListEmptyView;

  @NonNull
  public final RecyclerView mailListRecycler;

  @NonNull
  public final FrameLayout smartInboxHeaderContainer;

  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  private MailListFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton composeFab, @NonNull FrameLayout fabContainer,
      @NonNull FrameLayout filterMenuContainer, @NonNull TextView mailListEmptyView,
      @NonNull RecyclerView mailListRecycler, @NonNull FrameLayout smartInboxHeaderContainer,
      @NonNull SwipeRefreshLayout swipeContainer) {
    this.rootView = rootView;
    this.composeFab = composeFab;
    this.fabContainer = fabContainer;
    this.filterMenuContainer = filterMenuContainer;
    this.mailListEmptyView = mailListEmptyView;
    this.mailListRecycler = mailListRecycler;
    this.smartInboxHeaderContainer = smartInboxHeaderContainer;
    this.swipeContainer = swipeContainer;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MailListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mail_list_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MailListFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.compose_fab;
      FloatingActionButton composeFab = ViewBindings.findChildViewById(rootView, id);
      if (composeFab == null) {
        break missingId;
      }

      id = R.id.fab_container;
      FrameLayout fabContainer = ViewBindings.findChildViewById(rootView, id);
      if (fabContainer == null) {
        break missingId;
      }

      id = R.id.filter_menu_container;
      FrameLayout filterMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (filterMenuContainer == null) {
        break missingId;
      }

      id = R.id.mail_list_empty_view;
      TextView mailListEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (mailListEmptyView == null) {
        break missingId;
      }

      id = R.id.mail_list_recycler;
      RecyclerView mailListRecycler = ViewBindings.findChildViewById(rootView, id);
      if (mailListRecycler == null) {
        break missingId;
      }

      id = R.id.smart_inbox_header_container;
      FrameLayout smartInboxHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (smartInboxHeaderContainer == null) {
        break missingId;
      }

      id = R.id.swipe_container;
      SwipeRefreshLayout swipeContainer = ViewBindings.findChildViewById(rootView, id);
      if (swipeContainer == null) {
        break missingId;
      }

      return new MailListFragmentBinding((FrameLayout) rootView, composeFab, fabContainer,
          filterMenuContainer, mailListEmptyView, mailListRecycler, smartInboxHeaderContainer,
          swipeContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
