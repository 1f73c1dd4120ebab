/*
 * Interpolates linearly between two Integer values and truncates toward zero; for example, 0 to 10
 * at 0.25 gives 2.
 */
package app.core;

/**
 * This evaluator interpolates between integer values.
 */
public final class IntegerEvaluator implements Evaluator
{
  @Override
  public final Number evaluate(float fraction, Object startValue, Object endValue)
  {
    int startInt = (Integer) startValue;
    int endInt = (Integer) endValue;
    return (int)(startInt + fraction * (endInt - startInt));
  }
}
