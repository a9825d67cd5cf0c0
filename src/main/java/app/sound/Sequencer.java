/*
 * Steps through a queue of up to 32 five-int records added with load. Offset 0 of a record is the
 * value getCurrent returns, offset 1 is its duration, and getEntry reads the three after that.
 * start arms the current record's timer, and tick counts it down unless holding. Once the timer
 * expires, getCurrent returns the value and next moves on. After the last record, next calls stop,
 * which empties the queue.
 */
package app.sound;

public final class Sequencer
{
	  private int index;
	  private int count;
	  private int timeLeft;
	  private boolean finished;
	  private boolean active;
	  private boolean holding;
	  /**
	   * 160 ints hold exactly 32 records of five.
	   */
	  private int[] entries = new int[160];

	  public Sequencer()
	  {
	    reset();
	  }

	  public final void reset()
	  {
	    this.active = false;
	    this.holding = false;
	    this.count = 0;
	    this.timeLeft = 0;
	    this.finished = false;
	    this.index = 0;
	  }


	  public final void setHolding(boolean paramBoolean) {

		  this.holding = paramBoolean;
	  }


	  private int currentDuration() {
		    int i = this.index * 5;
		    if (i < 0) i = 0;
		    return this.entries[i + 1];
		  }

	  
	  public final void start()
	  {
	    if (!this.active) {
	      this.active = (this.index != this.count);
	      if (this.active)
	        this.timeLeft = currentDuration();
	    }
	  }

	  public final void tick(int paramInt) {
		    if (this.active) {
		      if (!this.holding) {
		        this.timeLeft -= paramInt;
		      }
		      this.finished = (this.timeLeft <= 0);
		    }
		  }

	  public final int getCurrent() {
		    int i = -1;
		    if ((this.finished) && (this.active)) {
		      int j = this.index * 5 + 0;
		      if (j < 0) j = 0;
		      i = this.entries[j];
		    }
		    return i;
		  }
	
	  public final void stop() {
		    this.active = false;
		    this.count = 0;
		    this.index = 0;
		  }

	  public final boolean isActive() {
		    return this.active;
		  }
	  public final boolean isExpired() {
		    return (this.finished) && (this.active);
		  }
	  public final boolean next() {
		    boolean finished = false;
		    if ((this.active) && (!this.holding)) {
		      this.index += 1;
		      if (this.index != this.count) {
		        // Adding carries any overshoot into the next record; for example, timeLeft -3 plus
		        // a duration of 10 gives 7.
		        this.timeLeft += currentDuration();
		        this.finished = this.timeLeft <= 0;
		        finished = this.finished;
		      }
		      else {
		        stop();
		      }
		    }
		    return finished;
		  }


	  public final boolean load(int[] paramArrayOfInt)
	  {
	    int i = paramArrayOfInt.length / 5;
	    int j = this.count * 5; int k = 0;
	    for (int m = 0; m < i; m++) {
	      // Records already copied stay when the limit is reached; the rest of the array is
	      // dropped and false is returned.
	      if (this.count >= 32) {
	        return false;
	      }
	      for (int n = 0; n < 5; n++) {
	        this.entries[(j++)] = paramArrayOfInt[(k++)];
	      }
	      this.count += 1;
	    }


	    return true;
	  }

	  public final int getEntry(int paramInt) {
	    int i = this.index * 5;
	    if (i < 0) i = 0;
	    return this.entries[(i + 2 + paramInt)];
	  }

	  public final void clampIndex() {
	    if (this.index < 0) this.index = 0;
	  }

}
