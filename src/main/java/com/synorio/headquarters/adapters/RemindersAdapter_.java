/*
 * Builds RemindersAdapter around a Context, copying it into the inherited context field and
 * calling initAdapter so both API clients are set; rebind repeats this for a new Context.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

public final class RemindersAdapter_ extends RemindersAdapter {
  private Context context_;

  private RemindersAdapter_(Context context) {
    context_ = context;
    init_();
  }

  public static RemindersAdapter_ getInstance_(Context context) {
    return new RemindersAdapter_(context);
  }

  private void init_() {
    context = context_;
    initAdapter();
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
