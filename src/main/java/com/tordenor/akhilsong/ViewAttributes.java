package com.tordenor.akhilsong;

/**
 * The attributes the app's custom views read from their layouts.
 */
final class ViewAttributes {

    static final class Styleable {

        /**
         * adjust, heightRatio, targetViewId, widthRatio (indexes 0 to 3).
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
