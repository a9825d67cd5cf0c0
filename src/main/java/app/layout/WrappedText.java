package app.layout;

import d.a.a.a.graphics.FontData;
import d.a.a.a.graphics.Renderer;

/**
 * Word wrapped text label that takes <code>String</code> in constructor.
 * <code>WrappedText</code> splits the string into multiple lines according
 * to the width and font specified. Lines can be left aligned or centered
 * within its bounds.
 * <code>WrappedText</code> is a very primitive widget with no events.
 */
public final class WrappedText {

	private String[] lines;
	private int[] lineWidths;
	private int lineCount;
	private int width;
	private int height;
	private int wrapWidth;
	private int fontId;
	private int flags;
	private int scrollY;
	private int totalHeight;

	/**
	 * Creates a wrapped text block of <code>String</code> with bounds.
	 *
	 * @param text string
	 * @param fontId Id of font
	 * @param width width of bounds
	 * @param height height of bounds
	 * @param margin bound margin
	 * @param flags 1 clips drawing to the bounds, 2 centers each line
	 */
	public WrappedText( String text, int fontId, int width, int height, int margin, int flags ) {

		this.width = width;
		this.height = height;
		// The margin is taken from both sides: width 200 with margin 10 wraps at 180.
		this.wrapWidth = width - ( margin << 1 );
		this.fontId = fontId;
		this.flags = flags;

		// Split text to count amount of lines
		lineCount = splitLines( text, null, null );

		// Allocate line buffers
		lines = new String[ lineCount ];
		// Both arrays take exactly the count from the first pass, because the second pass writes
		// the same indices.
		lineWidths = new int[ lineCount ];

		// Build lines and widths
		splitLines( text, lines, lineWidths );

		// Compute the height of the final text block
		this.totalHeight = ( FontData.rowHeights[ fontId ] * lineCount ) + ( FontData.lineCounts[ fontId ] * ( lineCount - 1 ) );
	}

	/**
	 * Compute word wrap for the specified text.
	 *
	 * @param text
	 * @param lineBuffer
	 * @param lineWidthBuffer
	 * @return total lines, the buffers lengths
	 */
	private int splitLines( String text, String[] lineBuffer, int[] lineWidthBuffer ) {

		// With null buffers this only counts lines. Both passes must take the same branches, or
		// the count and the writes disagree.
		String buffer = null;
		String word = null;

		int textLength = text.length();
		int wordStart = 0;
		int wordEnd = 0;
		int wordLength = 0;
		int lineWidth = 0;
		int line = 0;

		int i = 0;

		// itterate through each character in the text string
		for ( i = 0; i < textLength; i++ ) {
			switch ( text.charAt( i ) ) {

				case ' ':
					word = text.substring( wordStart, i );
					wordLength = FontData.measureWidth( word, fontId );

					// word is the whole candidate line from wordStart up to this space. It fits
					// only if strictly narrower than wrapWidth, and this space becomes the last
					// break point.
					if ( wordLength < wrapWidth ) {
						lineWidth = wordLength;
						buffer = word;
						wordEnd = i;
					} else {
						// No earlier break point on this line, so the too-wide word becomes a line
						// of its own.
						if ( wordStart == wordEnd ) { // single word
							if ( lineBuffer != null ) {
								lineBuffer[ line ] = word;
								lineWidthBuffer[ line ] = wordLength;
							}
							// reset states
							buffer = null;
							lineWidth = 0;
							wordStart = i + 1;
							wordEnd = i + 1;
						} else {
							if ( lineBuffer != null ) {
								// word exceeds the  wrap width
								lineBuffer[ line ] = buffer;
								lineWidthBuffer[ line ] = lineWidth;
							}
							// reset states
							buffer = null;
							lineWidth = 0;
							// Break at the last fitting space and restart after it. Stepping i
							// back measures this space again against the new line.
							wordStart = wordEnd + 1;
							wordEnd = wordEnd + 1;
							i--;
						}
						line++;
					}
					break;

				case '\n':
					word = text.substring( wordStart, i );
					wordLength = FontData.measureWidth( word, fontId );

					if ( wordLength < wrapWidth ) {
						// newline
						if ( lineBuffer != null ) {
							lineBuffer[ line ] = word;
							lineWidthBuffer[ line ] = wordLength;
						}
						buffer = null;
						lineWidth = 0;

						wordStart = i + 1;
						wordEnd = i; // don't accumulate
						line++;
					} else if ( wordStart != wordEnd ) {
						if ( lineBuffer != null ) {
							// word exceeds the  wrap width
							lineBuffer[ line ] = buffer;
							lineWidthBuffer[ line ] = lineWidth;
						}
						// reset trailer
						buffer = null;
						lineWidth = 0;
						wordStart = wordEnd + 1;
						wordEnd = wordEnd + 1;
						// Same retry as for a space: the text after the last break is measured
						// again up to this newline.
						i--;
						line++;
					} else {
						// single word label
						if ( lineBuffer != null ) {
							lineBuffer[ line ] = word;
							lineWidthBuffer[ line ] = wordLength;
						}
						wordStart = i + 1;
						wordEnd = i + 1;
						line++;
					}
					break;

				default:
					break;
			}
		}

		// tie up the trailer

		word = text.substring( wordStart, textLength );
		wordLength = FontData.measureWidth( word, fontId );

		// A fitting trailer is written by the final step below.
		if ( wordLength < wrapWidth ) {
			// fits the wrap width
		} else if ( wordStart == wordEnd ) {
			// single word label
			if ( lineBuffer != null ) {
				lineBuffer[ line ] = word;
				lineWidthBuffer[ line ] = wordLength;
			}
		} else {
			// word doesn't fit
			if ( lineBuffer != null ) {
				lineBuffer[ line ] = buffer;
				lineWidthBuffer[ line ] = lineWidth;
			}
			wordStart = wordEnd + 1;

			line++;
		}

		if ( lineBuffer != null ) {
			// add any overflow chars to final line
			lineBuffer[ line ] = text.substring( wordStart, textLength );
			lineWidthBuffer[ line ] = FontData.measureWidth( lineBuffer[ line ], fontId );
		}

		// The final line is always written, so the count is one more than the breaks taken.
		return line + 1;
	}

	public final int getWidth() {
		return width;
	}

	public final void setScrollY( int scrollY ) {
		this.scrollY = scrollY;
		if ( this.scrollY < 0 ) {
			this.scrollY = 0;
		}
		if ( this.scrollY > ( totalHeight - height ) ) {
			this.scrollY = totalHeight - height;
		}
		// Text shorter than the box cannot scroll; it is centred in the box, as its callers ask.
		if ( totalHeight < height ) {
			this.scrollY = ( totalHeight - height ) >> 1;
		}
	}

	/**
	 * Draw wrapped text at the specified coordinates.
	 * Note: text with flag 1 set will be
	 * clipped to its bounds.
	 *
	 * @param x
	 * @param y
	 */
	public final void draw( int x, int y ) {

		// if required, force text bounds
		if ( ( flags & 1 ) != 0 ) {
			Renderer.setClip( x, y, width, height );
		}

		// drawx is x, or with flag 2, x plus half the spare width: width 100 and line 60 give x +
		// 20.
		int drawx;
		// Scrolling moves the first row up by scrollY.
		int drawy = -scrollY + y;

		for ( int i = 0; i < lineCount; i++ ) {

			// bounds cull on top
			if ( ( drawy + FontData.rowHeights[ fontId ] ) > y ) {
				// bounds cull on bottom
				if ( drawy > y + height ) {
					// Rows go top down, so the first row below the bounds ends the loop.
					return;
				} else {
					// compute text alignment, flag 2 centers the line
					drawx = ( ( flags & 2 ) != 0 ) ? ( x + ( ( width - lineWidths[ i ] ) >> 1 ) ) : x;

					// An entry can be null when a break is taken with nothing buffered. It draws
					// nothing but still takes a row.
					if ( lines[ i ] != null ) {
						Renderer.drawText( drawx, drawy, lines[ i ], fontId );
					}
				}
			}
			// The FontData.lineCounts entry is the gap added between rows, the same gap used for
			// totalHeight.
			drawy += FontData.rowHeights[ fontId ] + FontData.lineCounts[ fontId ];
		}
	}

	public final int getHeight() {
		return height;
	}

	/**
	 * Rows plus the gaps between them: 3 lines with row height 12 and gap 2 give 3*12 + 2*2 = 40.
	 */
	public final int getTotalHeight() {
		return totalHeight;
	}
}
