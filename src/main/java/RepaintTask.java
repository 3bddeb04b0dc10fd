/**
 * Runnable whose each run calls the static Screen.refresh method.
 */
final class RepaintTask implements Runnable
{
  private RepaintTask() {}
  
  public RepaintTask(Screen screen) {}
  
  public final void run()
  {
    Screen.refresh();
  }
}
