package app.ui.widget;

import app.render.sprite.BitmapFont;
import app.render.sprite.Renderer;

/**
 * TextLayout reorganizes given text in several lines, keeping the starting
 * paragraphs in order. The text can be aligned and can be cropped to fit a
 * specific width.
 */
public final class TextLayout 
{
	/** Aligns the text to the center of the widget. */
	public final static int ALIGN_CENTER = 2;
	
	/** Cuts exceeding text of widget. */
	public final static int CUT = 1;

	
	/** Holds the width of the widget. */
	private int width;
	/** Holds the height of the widget. */
	private int height;
	/** Holds the size of each text line. */
	private int lineWidth;
	/** Holds the style of the text */
	private int style;
	/** Holds the layout flags : ALIGN_* and CUT. */
	private int flags;
	/** Holds the total height of the text. */
	private int contentHeight;
	/** Holds the number of lines on the widget. */
	private int lineCount;
	/** Pointer to an array of lines to be displayed. */
	private String[] lines;
	/** Pointer to an array of widths of the lines of text. */
	private int[] lineWidths;
	/** Holds the offset to scroll the text. */
	private int scrollOffset;
	
	/**
	 * Constructor. Wraps the text according to the specifications provided and
	 * creates an array of lines with the contents to be displayed.
	 * 
	 * @param text    The text to be displayed.
	 * @param style   The style of the text.
	 * @param width   The width of the text.
	 * @param height  The height of the text.
	 * @param margin  The margin of the text.
	 * @param flags   Layout flags (use ALIGN_*, CUT).
	 * @throws NullPointerException If the text is null.
	 */
	public TextLayout( final String text, int style, int width, int height, int margin, int flags ) 
	{
		// Set the width, height and size of the line.		
		this.width = width;
		this.height = height;
		// The margin is taken off both sides, so a width of 100 with a margin of 4 leaves 92 for
		// each line.
		this.lineWidth = width - (margin << 1);
		this.style = style;
		this.flags = flags;

		// Get the number of lines to be displayed.
		this.lineCount = wrapText(text,null,null);

		// Set the arrays that will hold each line of text and the width of that line.
		this.lines = new String[lineCount];
		// The array sizes must equal the count returned above, or the second pass writes past
		// their ends.
		this.lineWidths = new int[lineCount];

		// Wrap the text to the array.
		wrapText( text, lines, lineWidths );

		// Get the total height of the text.
		this.contentHeight = BitmapFont.glyphHeight[style]*lineCount + BitmapFont.lineWidth[style]*(lineCount-1);		
	}


	/**
	 * Wraps the text. If arrays are specified, the text is splitted and placed
	 * on the arrays. If not, it calculates the number of lines.
	 * 
	 * @param text    The text to be displayed.
	 * @param strings Pointer to the array that will hold the contents to be displayed.
	 * @param widths  Pointer to an array of widths of the lines of text.
	 * @return int The number of lines to display.
	 */
	private int wrapText( final String text, String[] strings, int[] widths )
	{
		// Holds start reference of the text line.
		int start = 0;
		// Holds the exact width of the line.
		int awidth = 0;
		// Holds the width of the part of the line that still fits.
		int baseWidth = 0;
		// Holds the last index of the part of the line that still fits.
		int baseLast = 0;
		// Holds the part of the line that still fits.
		String baseText = null;
		
		// Holds the number of lines.
		int stringIndex = 0;
	
		// Check the text character by character to be fit in a line.
		final int length = text.length();
		// A line can only break at a space or a newline, so a single word wider than the line is
		// kept whole and overflows.
		for( int index=0 ; index<length ; index++ )
		{			
			switch( text.charAt(index) )
			{
				case ' ':
				{				
					// Compute the actual width.
					final String subStr = text.substring( start, index );
					awidth = BitmapFont.textWidth( subStr, style );
					
					// The test is strict, so text exactly as wide as the line counts as not
					// fitting.
					if( awidth < lineWidth ) // The word fits in the width.
					{
						// Save the current state, since it has available space.						
						baseWidth = awidth;
						baseText = subStr;
						baseLast = index;
						break;
					}
					
					// No earlier space fitted on this line, so the whole overlong piece becomes a
					// line of its own.
					if( start == baseLast ) // Word doesn't fit in a new line.
					{
						// Create a new line whatever it fits or not.
						if(strings!=null)
						{
							strings[stringIndex] = subStr;
							widths[stringIndex] = awidth;
						}
						baseLast = index+1;
						baseText = null;
						start = baseLast;
						baseWidth = 0;
					}
					else // Word doesn't fit in the width, but it could fit in a new line.
					{
						// Create a new line with the last string that fits.
						if(strings!=null)
						{
							strings[stringIndex] = baseText;
							widths[stringIndex] = baseWidth;
						}
						// Continue the next line after the last fitting position and check this char again.
						baseLast++;
						// Stepping back makes the loop read this space again, measured from the
						// new line start.
						index--;
						baseText = null;
						start = baseLast;
						baseWidth = 0;
					}
					
					stringIndex++;
					break;
				}
				case '\n' : // The case that the text contain new line character. 
				{
					final String subStr = text.substring( start, index );
					awidth = BitmapFont.textWidth( subStr, style );
					
					// A newline always ends the line; the width checks only decide where the text
					// before it is split.
					if( awidth < lineWidth ) // The word fits in the width.
					{						
						if(strings!=null)
						{
							strings[stringIndex] = subStr;
							widths[stringIndex] = awidth;
						}
						
						baseText = null;
						baseLast = index;
						start = (baseLast+1);
						baseWidth=0;
					}
					else if( start == baseLast ) // Word doesn't fit in a new line.
					{
						// Create a new line whatever it fits or not.
						if(strings!=null)
						{
							strings[stringIndex] = subStr;
							widths[stringIndex] = awidth;
						}
						
						baseLast = index+1;
						start = baseLast;
					}
					else // Word doesn't fit in the width, but it could fit in a new line.
					{
						// Create a new line with the last string that fits.
						if(strings!=null)
						{
							strings[stringIndex] = baseText;
							widths[stringIndex] = baseWidth;
						}
						
						start = (baseLast)+1;
						// As with a space, the newline is read again so that it still ends the
						// line after the early break.
						index--;
						baseLast++;
						baseWidth=0;
						baseText=null;
					}
							
					stringIndex++;
					break;
				}
			}
		}
		
		// The text after the last break has no closing space or newline and gets the same width
		// checks here.
		final String subStr = text.substring( start, length );
		awidth = BitmapFont.textWidth( subStr, style );
		
		if( awidth >= lineWidth ) // The rest doesn't fit in the width.
		{
			if( start == baseLast ) // Word doesn't fit in a new line.
			{
				if(strings!=null)
				{
					strings[stringIndex] = subStr;
					widths[stringIndex] = awidth;
				}
			}
			else // Break the rest at the last string that fits.
			{
				if(strings!=null)
				{
					strings[stringIndex] = baseText;
					widths[stringIndex] = baseWidth;
				}
				
				start = (baseLast)+1;
				stringIndex++;
			}
		}
		
		if(strings!=null)
		{
			// This final line can be empty, for example when the text is empty or ends with a
			// newline; it is still counted.
			strings[stringIndex] = text.substring( start, length );
			widths[stringIndex] = BitmapFont.textWidth( strings[stringIndex], style );
		}
		
		// The index points at the last line written, so the count is one more.
		return stringIndex+1;
	}
	
	/**
	 * Gets the width of this text box.
	 *
	 * @return The width of this text box.
	 */
	public final int getWidth() 
	{
		return width;
	}

	/**
	 * Sets the scrolloffset of this text box.
	 *
	 * @param scrollOffset The scrolloffset of this text box.
	 */
	public final void setScrollOffset(int scrollOffset)
	{
		// Check the scrolloffset must be greater than zero.
		if(scrollOffset < 0)
		{
			scrollOffset = 0;
		}
		
		// Check the scrolloffset must be less than the doc height - height of box
		if(scrollOffset > contentHeight-this.height)
		{
			scrollOffset = contentHeight-this.height;
		}
		
		// Text shorter than the box cannot scroll; it is centred in the box, as its callers ask.
		if(contentHeight < this.height)
		{
			scrollOffset = (contentHeight-this.height) >> 1;
		}
		
		this.scrollOffset = scrollOffset;
	}
	
	/**
	 * Draws the text in the given position.
	 *
	 * @param x The x-coordinate of the position where the text should be drawn.
	 * @param y The y-coordinate of the position where the text should be drawn.
	 */
	public final void draw( int x, int y ) 
	{
		// Without CUT, lines scrolled partly out of the box are drawn beyond its edges.
		if( ( flags & CUT ) != 0 )
		{
			// Set the clip to draw the text only in this widget.
			Renderer.setClip( x, y, width, height );
		}

		// Draw line by line, starting from the specific given coordinates.
		int wy = -this.scrollOffset;
		wy += y;
		// Lines are stacked from the scroll-shifted top, and each one adds its height plus spacing
		// even when it is skipped.
		for( int i=0; i < lineCount; ++i )
		{
			// Draw only if visible
			if( wy + BitmapFont.glyphHeight[style] > y )
			{
				// Lines are in top-to-bottom order, so once one starts below the box the rest do
				// too.
				if( wy > y + this.height )
				{
					break;
				}
				
				// Set the x depending on the align specifications.
				int wx = x;
				if( ( flags & ALIGN_CENTER ) != 0 )
				{
					// Centering uses the full width and not the width less the margins; a line
					// wider than the box gets a negative shift.
					wx += ( (width - lineWidths[i]) >> 1 );
				}

				// The overflow branch of the wrapping can store a null line; it is skipped but
				// still takes its vertical space.
				if(lines[i]!=null)
				{
					Renderer.drawText( wx, wy, lines[i], style );
				}
				
				// Start from now on the next line.
				wy += ( BitmapFont.glyphHeight[style] + BitmapFont.lineWidth[style] );
			}
			else
			{
				wy += ( BitmapFont.glyphHeight[style] + BitmapFont.lineWidth[style] );
			}
		}
	}
	
	/**
	 * Gets the height of this text box.
	 *
	 * @return The height of this text box.
	 */
	public final int getHeight() 
	{
		return height;
	}

	/**
	 * Gets the amount of height needed for the text contained in this text box.
	 *
	 * @return The height that the text needs.
	 */
	public final int getContentHeight() 
	{
		return contentHeight;
	}
}
