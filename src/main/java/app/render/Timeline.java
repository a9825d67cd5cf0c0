/*
 * Steps through up to 32 entries of five ints each, kept in one flat 160-int array. In each entry,
 * word 0 is the value that currentValue reports, word 1 is a duration, and readValue(idx) reads
 * word 2+idx. load appends entries, start begins timing the entry at position, and tick subtracts
 * elapsed time. Once time runs out, the caller reads currentValue and calls advance, which adds
 * the next entry's duration so that any leftover time carries over. Reaching the end stops the
 * timeline and empties it.
 */
package app.render;

public final class Timeline
{
  private boolean running;
  
  private int position;
  
  private int count;
  
  private int remaining;
  
  private int[] data = new int[160];
  
  private boolean paused;
  
  private boolean finished;
  
  public Timeline()
  {
    reset();
  }
  
  private int readDuration()
  {
    int index = position * 5;
    if (index < 0) {
      index = 0;
    }
    return data[(index + 1)];
  }
  
  public final void reset()
  {
    running = false;
    paused = false;
    count = 0;
    remaining = 0;
    finished = false;
    position = 0;
  }
  
  public final void tick(int dt)
  {
    if (running)
    {
      if (!paused) {
        remaining -= dt;
      }
      finished = (remaining <= 0);
    }
  }
  
  public final void setPaused(boolean value)
  {
    paused = value;
  }
  
  public final boolean load(int[] values)
  {
    // This local count is the number of complete five-int groups; any values left over beyond a
    // multiple of five are ignored.
    int count = values.length / 5;
    int offset = this.count * 5;
    int n = 0;
    for (int i = 0; i < count; i++)
    {
      // Entries copied before capacity ran out are kept. For example, with 30 stored and 3
      // offered, 2 are added and false is returned.
      if (this.count >= 32) {
        return false;
      }
      for (int j = 0; j < 5; j++) {
        data[(offset++)] = values[(n++)];
      }
      this.count += 1;
    }
    return true;
  }
  
  public final int readValue(int idx)
  {
    int offset = position * 5;
    if (offset < 0) {
      offset = 0;
    }
    return data[(offset + 2 + idx)];
  }
  
  public final void start()
  {
    if (!running)
    {
      // Starts only if entries remain past position, so an empty timeline does not start.
      running = (position != count);
      if (running) {
        remaining = readDuration();
      }
    }
  }
  
  public final void stop()
  {
    running = false;
    count = 0;
    position = 0;
  }
  
  public final boolean isRunning()
  {
    return running;
  }
  
  public final void clampPosition()
  {
    if (position < 0) {
      position = 0;
    }
  }
  
  public final boolean isFinished()
  {
    return (finished) && (running);
  }
  
  public final boolean advance()
  {
    if ((running) && (!paused))
    {
      position += 1;
      if (position != count)
      {
        // Time that ran over carries into the next entry; for example, remaining -20 plus a next
        // duration of 100 gives 80.
        remaining += readDuration();
        finished = (remaining <= 0);
        return finished;
      }
      stop();
    }
    return false;
  }
  
  public final int currentValue()
  {
    // Returns -1 until the current entry's time has run out while the timeline is running.
    if ((!finished) || (!running)) {
      return -1;
    }
    int index = position * 5;
    if (index < 0) {
      index = 0;
    }
    return data[index];
  }
}
