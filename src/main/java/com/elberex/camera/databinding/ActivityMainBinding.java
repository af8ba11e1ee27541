/*
 * Holds direct references to the main screen's twelve child views (six buttons, one image view and
 * five text views), so callers reach them without repeated lookups. Callers get an instance from
 * inflate, which inflates R.layout.activity_main and passes the root to bind, or they call bind on
 * a root they already have. bind finds each view by id in a fixed order and stops at the first one
 * that is absent. The root must be a LinearLayout, because bind casts it to one.
 */
package com.elberex.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elberex.camera.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Set once in the constructor and returned by getRoot; callers hand this view to the activity or
   * to a container.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAgent;

  @NonNull
  public final Button btnCameraName;

  @NonNull
  public final Button btnHosted;

  @NonNull
  public final Button btnPair;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final ImageView ivPreview;

  @NonNull
  public final TextView tvConfig;

  @NonNull
  public final TextView tvFps;

  @NonNull
  public final TextView tvHosted;

  @NonNull
  public final TextView tvPairing;

  @NonNull
  public final TextView tvStatus;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnAgent,
      @NonNull Button btnCameraName, @NonNull Button btnHosted, @NonNull Button btnPair,
      @NonNull Button btnStart, @NonNull Button btnStop, @NonNull ImageView ivPreview,
      @NonNull TextView tvConfig, @NonNull TextView tvFps, @NonNull TextView tvHosted,
      @NonNull TextView tvPairing, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnAgent = btnAgent;
    this.btnCameraName = btnCameraName;
    this.btnHosted = btnHosted;
    this.btnPair = btnPair;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.ivPreview = ivPreview;
    this.tvConfig = tvConfig;
    this.tvFps = tvFps;
    this.tvHosted = tvHosted;
    this.tvPairing = tvPairing;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root gets no layout params from a parent, so the
    // caller must place getRoot() itself, for example through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false always returns the layout's own root view rather than the parent, which is
    // what bind expects. Attaching is done separately below. When attachToParent is true, parent
    // must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the failure message can name the missing view.
    int id;
    // Every break jumps past the return to the code after this block. The only successful exit is
    // the return at the end.
    missingId: {
      id = R.id.btnAgent;
      Button btnAgent = ViewBindings.findChildViewById(rootView, id);
      if (btnAgent == null) {
        break missingId;
      }

      id = R.id.btnCameraName;
      Button btnCameraName = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraName == null) {
        break missingId;
      }

      id = R.id.btnHosted;
      Button btnHosted = ViewBindings.findChildViewById(rootView, id);
      if (btnHosted == null) {
        break missingId;
      }

      id = R.id.btnPair;
      Button btnPair = ViewBindings.findChildViewById(rootView, id);
      if (btnPair == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.ivPreview;
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      id = R.id.tvConfig;
      TextView tvConfig = ViewBindings.findChildViewById(rootView, id);
      if (tvConfig == null) {
        break missingId;
      }

      id = R.id.tvFps;
      TextView tvFps = ViewBindings.findChildViewById(rootView, id);
      if (tvFps == null) {
        break missingId;
      }

      id = R.id.tvHosted;
      TextView tvHosted = ViewBindings.findChildViewById(rootView, id);
      if (tvHosted == null) {
        break missingId;
      }

      id = R.id.tvPairing;
      TextView tvPairing = ViewBindings.findChildViewById(rootView, id);
      if (tvPairing == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind was given a root that is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, btnAgent, btnCameraName, btnHosted,
          btnPair, btnStart, btnStop, ivPreview, tvConfig, tvFps, tvHosted, tvPairing, tvStatus);
    }
    // id still holds the last id tried, which is the first one not found. getResourceName turns it
    // into a readable package:type/name string.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails outright instead of returning a partial binding; views found before the missing one
    // are discarded.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
