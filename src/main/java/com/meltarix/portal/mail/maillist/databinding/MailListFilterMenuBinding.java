/*
 * Holds typed references to the views of the mail list filter menu: a newsletter webview message,
 * its switch and group, three filter switches and a sort separator. inflate adds the layout
 * straight into a required parent and hands that same parent to bind. bind looks up each child by
 * ID and constructs the binding only once every view is found. Because the parent is the root,
 * getRoot returns the caller's container rather than a newly inflated view.
 */
package com.meltarix.portal.mail.maillist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;
import com.meltarix.portal.mail.maillist.R;

public final class MailListFilterMenuBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialTextView newsletterWebviewMessage;

  @NonNull
  public final SwitchMaterial newsletterWebviewSwitch;

  /**
   * A ConstraintLayout Group, which applies visibility changes to every view it references at
   * once; which views those are is set in the layout.
   */
  @NonNull
  public final Group newsletterWebviewViews;

  @NonNull
  public final SwitchMaterial unreadFilterAttachmentsSwitch;

  @NonNull
  public final SwitchMaterial unreadFilterFavouritesSwitch;

  @NonNull
  public final View unreadFilterSortSeparator;

  @NonNull
  public final SwitchMaterial unreadFilterUnreadSwitch;

  private MailListFilterMenuBinding(@NonNull View rootView,
      @NonNull MaterialTextView newsletterWebviewMessage,
      @NonNull SwitchMaterial newsletterWebviewSwitch, @NonNull Group newsletterWebviewViews,
      @NonNull SwitchMaterial unreadFilterAttachmentsSwitch,
      @NonNull SwitchMaterial unreadFilterFavouritesSwitch, @NonNull View unreadFilterSortSeparator,
      @NonNull SwitchMaterial unreadFilterUnreadSwitch) {
    this.rootView = rootView;
    this.newsletterWebviewMessage = newsletterWebviewMessage;
    this.newsletterWebviewSwitch = newsletterWebviewSwitch;
    this.newsletterWebviewViews = newsletterWebviewViews;
    this.unreadFilterAttachmentsSwitch = unreadFilterAttachmentsSwitch;
    this.unreadFilterFavouritesSwitch = unreadFilterFavouritesSwitch;
    this.unreadFilterSortSeparator = unreadFilterSortSeparator;
    this.unreadFilterUnreadSwitch = unreadFilterUnreadSwitch;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MailListFilterMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // A parent is required because the layout is attached directly to it and bind then searches
    // it; with null there would be nothing to search, so the call fails early with "parent" as the
    // message.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root, inflate attaches the layout's views to parent; the return value is not
    // kept because bind works on parent itself.
    inflater.inflate(R.layout.mail_list_filter_menu, parent);
    return bind(parent);
  }

  @NonNull
  public static MailListFilterMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in a fixed order and id is updated before each one, so the first missing view
    // breaks out of the labeled block with id still holding that view's ID; views after it are not
    // searched.
    missingId: {
      id = R.id.newsletter_webview_message;
      MaterialTextView newsletterWebviewMessage = ViewBindings.findChildViewById(rootView, id);
      if (newsletterWebviewMessage == null) {
        break missingId;
      }

      id = R.id.newsletter_webview_switch;
      SwitchMaterial newsletterWebviewSwitch = ViewBindings.findChildViewById(rootView, id);
      if (newsletterWebviewSwitch == null) {
        break missingId;
      }

      id = R.id.newsletter_webview_views;
      Group newsletterWebviewViews = ViewBindings.findChildViewById(rootView, id);
      if (newsletterWebviewViews == null) {
        break missingId;
      }

      id = R.id.unread_filter_attachments_switch;
      SwitchMaterial unreadFilterAttachmentsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (unreadFilterAttachmentsSwitch == null) {
        break missingId;
      }

      id = R.id.unread_filter_favourites_switch;
      SwitchMaterial unreadFilterFavouritesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (unreadFilterFavouritesSwitch == null) {
        break missingId;
      }

      id = R.id.unread_filter_sort_separator;
      View unreadFilterSortSeparator = ViewBindings.findChildViewById(rootView, id);
      if (unreadFilterSortSeparator == null) {
        break missingId;
      }

      id = R.id.unread_filter_unread_switch;
      SwitchMaterial unreadFilterUnreadSwitch = ViewBindings.findChildViewById(rootView, id);
      if (unreadFilterUnreadSwitch == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned a view.
      return new MailListFilterMenuBinding(rootView, newsletterWebviewMessage,
          newsletterWebviewSwitch, newsletterWebviewViews, unreadFilterAttachmentsSwitch,
          unreadFilterFavouritesSwitch, unreadFilterSortSeparator, unreadFilterUnreadSwitch);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the exception
    // names the missing view instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
