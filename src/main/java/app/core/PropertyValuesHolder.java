/*
 * A factory builds a holder from floats, ints or keyframes. setupSetterAndGetter must then bind it
 * to a target, finding the setter and filling the frames that have no value. On each frame,
 * calculateValue stores the keyframe set's value for a fraction and setAnimatedValue passes that
 * value to the setter by reflection.
 */
package app.core;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * The values one property takes over an animation, and the setter that applies them. A value
 * list of one is the end value; the start is read from the target's getter.
 */
public class PropertyValuesHolder {
    private final String propertyName;
    private final KeyframeSet keyframes;
    private final Class valueType;
    private Method setter;
    private Object animatedValue;

    private PropertyValuesHolder(String propertyName, KeyframeSet keyframes, Class valueType) {
        this.propertyName = propertyName;
        this.keyframes = keyframes;
        this.valueType = valueType;
    }

    public static PropertyValuesHolder ofFloat(String propertyName, float... values) {
        // At least two frames are made. With values {5}, count is 2: frame 0 is built from
        // fraction 0 alone, and frame 1 holds 5 at fraction 1.
        int count = Math.max(values.length, 2);
        Keyframe.FloatKeyframe[] frames = new Keyframe.FloatKeyframe[count];
        for (int i = 0; i < count; i++) {
            // v maps frame i onto values, shifted by the number of padded leading frames; v below
            // 0 marks a padded frame. With values {1, 2, 3}, the fractions are 0, 0.5 and 1, and
            // count - 1 is never 0.
            int v = i - (count - values.length);
            frames[i] = v < 0 ? new Keyframe.FloatKeyframe(0f) : new Keyframe.FloatKeyframe(i / (float) (count - 1), values[v]);
        }
        return new PropertyValuesHolder(propertyName, new FloatKeyframeSet(frames), float.class);
    }

    public static PropertyValuesHolder ofInt(String propertyName, int... values) {
        int count = Math.max(values.length, 2);
        Keyframe.IntKeyframe[] frames = new Keyframe.IntKeyframe[count];
        for (int i = 0; i < count; i++) {
            int v = i - (count - values.length);
            // Same padding and fractions as ofFloat, with int frames.
            frames[i] = v < 0 ? new Keyframe.IntKeyframe(0f) : new Keyframe.IntKeyframe(i / (float) (count - 1), values[v]);
        }
        return new PropertyValuesHolder(propertyName, new IntKeyframeSet(frames), int.class);
    }

    public static PropertyValuesHolder ofKeyframe(String propertyName, Keyframe... values) {
        KeyframeSet set;
        // The first keyframe's type picks the set, so values must not be empty. A later keyframe
        // of another type makes arraycopy throw ArrayStoreException.
        if (values[0] instanceof Keyframe.FloatKeyframe) {
            Keyframe.FloatKeyframe[] frames = new Keyframe.FloatKeyframe[values.length];
            System.arraycopy(values, 0, frames, 0, values.length);
            set = new FloatKeyframeSet(frames);
        } else if (values[0] instanceof Keyframe.IntKeyframe) {
            Keyframe.IntKeyframe[] frames = new Keyframe.IntKeyframe[values.length];
            System.arraycopy(values, 0, frames, 0, values.length);
            set = new IntKeyframeSet(frames);
        } else {
            set = new KeyframeSet(values);
        }
        // The value type comes from the first keyframe and becomes the setter's parameter type in
        // the lookup.
        return new PropertyValuesHolder(propertyName, set, values[0].valueType);
    }

    /** Finds "set" + Name on the target, and fills start values from "get" + Name. */
    void setupSetterAndGetter(Object target) {
        // Capitalises only the first letter, so "alpha" gives setAlpha and getAlpha; an empty name
        // throws here, outside the try.
        String name = Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        try {
            // getMethod finds only public methods and needs an exact parameter type, so with
            // float.class a setAlpha(Float) does not match.
            setter = target.getClass().getMethod("set" + name, valueType);
            for (Keyframe keyframe : keyframes.keyframes) {
                if (!keyframe.hasValue) {
                    // The getter is looked up and called again for each valueless frame; any
                    // failure in the lookups or the call is caught below and only logged.
                    keyframe.setValue(target.getClass().getMethod("get" + name).invoke(target));
                }
            }
        } catch (Exception e) {
            Log.e("PropertyValuesHolder", "Couldn't find setter/getter for property " + propertyName + " on " + target.getClass(), e);
        }
    }

    void calculateValue(float fraction) {
        // This only computes the value; nothing reaches the target until setAnimatedValue.
        animatedValue = keyframes.getValue(fraction);
    }

    void setAnimatedValue(Object target) {
        // setter is null when setupSetterAndGetter was not called or threw before assigning it,
        // and the frame is then skipped.
        if (setter != null) {
            try {
                // Reflection unboxes the stored value for a primitive parameter, so a Float
                // reaches a float setter.
                setter.invoke(target, animatedValue);
            } catch (Exception e) {
                Log.e("PropertyValuesHolder", e.toString());
            }
        }
    }
}
