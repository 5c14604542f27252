/*
 * A quintic ease-in-out curve for Android animations that is symmetric about input 0.5: input 0.25
 * gives t = 0.5 and output 0.5 * 0.03125 = 0.015625.
 */
package com.zenlavik.scenariowizard.Custom;

import android.view.animation.Interpolator;

public class RotateEaseInOut implements Interpolator {

  public float getInterpolation(float input) {
        float output;
        if (input < 0.5) {
            input *= 2.0;
            output = 0.5f * input * input * input * input * input;
        } else {
            input = (input - 0.5f) * 2.0f;
            // This maps the upper half onto t in [-1, 0], so input 0.75 gives t = -0.5 and output
            // 1 - 0.015625 = 0.984375.
            input -= 1.0;
            output = 0.5f * input * input * input * input * input + 1.0f;
        }
        return output;
    }

}
