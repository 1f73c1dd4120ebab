/*
 * A ValueAnimator that drives properties of a target object: initAnimation binds each
 * PropertyValuesHolder to the target's setter, and on each frame animateValue lets the base class
 * compute the value before every holder writes it to the target.
 */
package app.core;

/**
 * Animates named properties of a target through its setters, such as "alpha" through
 * setAlpha(float).
 */
public final class ObjectAnimator extends ValueAnimator {
    private final Object target;

    private ObjectAnimator(Object target, PropertyValuesHolder... values) {
        this.target = target;
        // values is the field inherited from ValueAnimator, which the loops below read.
        this.values = values;
    }

    public static ObjectAnimator ofFloat(Object target, String propertyName, float... values) {
        return new ObjectAnimator(target, PropertyValuesHolder.ofFloat(propertyName, values));
    }

    public static ObjectAnimator ofInt(Object target, String propertyName, int... values) {
        return new ObjectAnimator(target, PropertyValuesHolder.ofInt(propertyName, values));
    }

    public static ObjectAnimator ofPropertyValuesHolder(Object target, PropertyValuesHolder... values) {
        return new ObjectAnimator(target, values);
    }

    @Override
    void initAnimation() {
        for (PropertyValuesHolder holder : values) {
            // Setters are looked up once at start, not on every frame.
            holder.setupSetterAndGetter(target);
        }
    }

    @Override
    void animateValue(float t) {
        // The base class updates the holders for fraction t first, so the values set below belong
        // to this frame.
        super.animateValue(t);
        for (PropertyValuesHolder holder : values) {
            holder.setAnimatedValue(target);
        }
    }
}
