/*
 * Package-private base of the widget buttons: the text is made white at construction, and show
 * sets the word and an ARGB background colour together.
 */
package com.zalnovo.cordova.plugins.xvidcamera.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/** A button that tells its state with one white word on a solid colour. */
class WordButton extends Button {
  WordButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setTextColor(Color.WHITE);
  }

  void show(String word, int color) {
    setText(word);
    setBackgroundColor(color);
  }
}
