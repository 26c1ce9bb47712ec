/*
 * Resizes its own text to fill its box: on measure, size and text changes, fitText picks a text
 * size from the height available per line and a horizontal scale from the widest line, and may
 * break a single over-long line at a space. All instances share static typefaces, loaded once from
 * the app's assets according to the hud_font preference.
 */
package com.norrelia.mytrails.uiutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoWidthTextView extends AppCompatTextView {
	
	/**
	 * Copy of the first paint seen, so every fit measures from the original paint settings rather
	 * than the last fitted size.
	 */
	private Paint basePaint = null;
	private Paint scratchPaint;
	public static Typeface customTypeface = null;
	public static Typeface defaultTypeface = null;

	public AutoWidthTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTypeface(context);
	}
	
	private void loadTypeface(Context context) {
		// The first instance records the view's initial typeface before any custom one is applied.
		if (defaultTypeface == null) {
			defaultTypeface = getTypeface();
		}
		
		// Skipped in the layout editor (isInEditMode), where customTypeface stays null.
		if (customTypeface == null && !isInEditMode()) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			String fontName = sp.getString("hud_font", "digital");
			if (fontName.length() != 0) {
				try {
					customTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
				} catch (Exception ex) {
		    		ex.printStackTrace();
		    		// Once the preference is removed, the retry reads the default name "digital".
		    		sp.edit().remove("hud_font").apply(); // preference is invalid
		    		loadTypeface(context);
		    	}
			} else {
				// An empty font name means the view's default typeface.
				customTypeface = defaultTypeface;
			}
		}
		setTypeface(customTypeface);
	}

	private void fitText(String text, int xPixels, int yPixels) {
		if (xPixels <= 0 || yPixels <= 0) return;
		
		if (basePaint == null) {
			basePaint = new Paint(getPaint());
			scratchPaint = new Paint();
		}
		float density = getResources().getDisplayMetrics().density;
		// Takes fixed margins off the available size: at density 2, a 300 px width becomes 300 -
		// 30 - 2 = 268 px.
		xPixels -= 15 * density;
		xPixels -= 2;
		yPixels -= 13 * density;
		yPixels -= 2;
		String[] lines = text.split("\\n");
		scratchPaint.set(basePaint);
		Rect rect = new Rect();
		
		// find appropriate font size for y
		int maxFitYPixels = 0;
		if (lines.length != 0 && scratchPaint.getFontSpacing() != 0) {
			// Height per line is scaled by textSize/fontSpacing, since a line takes fontSpacing
			// pixels for textSize pixels of glyphs. Example: 172 px over 2 lines with size 40 and
			// spacing 46 gives 86 * 40 / 46, floored to 74; the division by lines.length is
			// integer division.
			maxFitYPixels = (int) Math.floor(yPixels / lines.length * scratchPaint.getTextSize() / scratchPaint.getFontSpacing());
		}
		// The size never goes below 8 dp.
		maxFitYPixels = maxFitYPixels < 8 * density ? (int) (8 * density) : maxFitYPixels;
		scratchPaint.setTextSize(maxFitYPixels);
		
		// find longest line
		String longestLine = null;
		int longestLineXPixels = 0;
		for (String line: lines) {
			scratchPaint.getTextBounds(line, 0, line.length(), rect);
			if (rect.width() > longestLineXPixels) {
				longestLineXPixels = rect.width();
				longestLine = line;
			}
		}
		
		// reduce xPixels depending if we have ones in the text
		if (longestLine != null) {
			int numOnes = 0;
			for (int i = 0; i < longestLine.length(); i++) {
				if (longestLine.charAt(i) == '1') {
					numOnes++;
				}
			}
			
			// Each '1' in the widest line takes 3 dp off the available width.
			xPixels -= 3 * numOnes * density;
		}
		
		// Ratio of available width to the widest line, kept within 0.33 to 1.5 below.
		float scale = xPixels / (float) longestLineXPixels;
		if (scale < 0.33f) {
			if (lines.length == 1 && !isInEditMode()) {
				// see if we can suggest a linebreak
				int midpoint = (int) Math.ceil(text.length() / 2f);
				for (int i = 0; i < midpoint - 1; i++) {
					if (text.charAt(midpoint + i) == ' ') {
						((Editable) getText()).replace(midpoint + i, midpoint + i + 1, "\n");
						return;
					}
					if (text.charAt(midpoint - i) == ' ') {
						((Editable) getText()).replace(midpoint - i, midpoint - i + 1, "\n");
						return;
					}
				}
			}
			
			scale = 0.33f;
		}
		scale = scale > 1.5f ? 1.5f : scale;
		setTextScaleX(scale);
		// maxFitYPixels is in pixels, so dividing by density and using DIP units gives the same
		// pixel size.
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxFitYPixels / density);
		// Limits the view to the number of lines found in the text.
		setMaxLines(lines.length);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		fitText(getText().toString(), getWidth(), getHeight());
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Fits again only when the size actually changed.
		if (w != oldw || h != oldh) {
	    	fitText(getText().toString(), w, h);
		}
    }
    
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
    	fitText(text.toString(), getWidth(), getHeight());
    }
}
