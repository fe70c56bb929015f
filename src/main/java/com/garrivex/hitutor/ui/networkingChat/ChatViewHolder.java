/*
 * Room-list row holder built on RoomViewHolder that hides the row's extra view, plus a factory
 * that inflates the room item layout into it.
 */
package com.garrivex.hitutor.ui.networkingChat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adapter.RoomViewHolder;

import app.ui.ItemViewHolder;

import kotlin.jvm.internal.Intrinsics;

import app.ui2.IdRes;
import res.LayoutRes;

public final class ChatViewHolder extends RoomViewHolder {
  public ChatViewHolder(View itemView) {
    super(itemView);
    Intrinsics.checkNotNullParameter(itemView, "itemView");
    // GONE hides the extra view and also removes its space from the row, once for each holder
    // created.
    itemView.findViewById(IdRes.extraView).setVisibility(View.GONE);
  }

  public static final class ViewHolderFactory implements ItemViewHolder.Factory {
    @Override
    public ChatViewHolder create(Context context, ViewGroup container, int viewType) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(container, "container");
      // attachToRoot is false, so the container only supplies layout params. viewType is ignored,
      // so every row gets the same layout.
      View itemView = LayoutInflater.from(context).inflate(LayoutRes.roomItem, container, false);
      Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
      return new ChatViewHolder(itemView);
    }
  }
}
