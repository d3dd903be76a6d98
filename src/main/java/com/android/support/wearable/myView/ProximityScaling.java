/*
 * Holds only the ScalableItem contract: an implementer reports its value range for far and centred
 * positions, and a caller, such as a curved list, passes back a value inside that range.
 */
package com.android.support.wearable.myView;

/**
 * Holder of the interface a list item implements to be scaled by its nearness to the centre of
 * the list.
 */
public class ProximityScaling {

    public interface ScalableItem {
        /**
         * The value set on an item far from the centre.
         */
        float getProximityMinValue();

        /**
         * The value set on an item at the centre.
         */
        float getProximityMaxValue();

        /**
         * Applies a value between getProximityMinValue and getProximityMaxValue.
         */
        void setScalingAnimatorValue(float value);
    }
}
