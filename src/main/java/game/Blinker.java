/*
 * Drives phone attribute 1 from static tick state: start sets the tick budget, each tick call
 * writes the attribute only when its value changes, and once the budget is spent or enabled is
 * false, every call runs stop, which writes 0.
 */
package game;

import com.nttdocomo.ui.PhoneSystem;

public final class Blinker
{
  private static int     state        = 0;
  private static int     period       = 1;
  private static int     offset       = 0;
  private static int     totalTicks   = 0;
  private static int     elapsed      = 0;
  public  static boolean enabled      = true;

  public static void start(int count)
  {
    totalTicks = count;
    elapsed = 0;
    setTiming(1, 0);
  }

  private static void setTiming(int per, int off)
  {
    period = per;
    offset = off;
  }

  private static void stop()
  {
    PhoneSystem.setAttribute(1, 0);
    state = 0;
    totalTicks = 0;
    setTiming(1, 0);
  }

  // toggles phone attribute 1 on and off until totalTicks have passed
  public static void tick()
  {
    if (elapsed < totalTicks && enabled) {
      int oldState = state;
      period = 100;
      // With offset left at 0, as start and stop set it, elapsed % 100 is always below 100, so
      // state stays 1 for the whole run.
      if (elapsed % (period + offset) < period) {
        state = 1;
      }
      else {
        state = 0;
      }
      if (oldState != state) {
        PhoneSystem.setAttribute(1, state);
      }
      elapsed++;
    }
    else {
      stop();
    }
  }
}
