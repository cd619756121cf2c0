// Stand-in for React Native's ReactActivityDelegate (the host, not rebuilt here). In place of a
// ReactRootView running JavaScript it sets a plain root view for the main component as content.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ViewGroup mReactRootView;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public ViewGroup getReactRootView() {
    return mReactRootView;
  }

  public void onCreate(Bundle savedInstanceState) {
    mReactRootView = new FrameLayout(mActivity);
    mActivity.setContentView(mReactRootView);
  }
}
