/*
 * Draws each scrim-insets layout into a bitmap to check that its foreground covers only the inset
 * edges, and only after fitSystemWindows has delivered insets. A second test reads Glide's decode
 * format through reflection.
 */
package com.mivorio.dev516441.app867202;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

	/**
	 * Gives every view the same exact 100 by 100 box; pixels the view never paints stay 0, which
	 * is transparent.
	 */
	private static Bitmap render(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void scrimIsPaintedOverTheInsetEdgesOnceInsetsArrive() {
		Context context = RuntimeEnvironment.getApplication();
		// Opaque blue equals Color.BLUE, so painted pixels compare exactly.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#ff0000ff").build();
		ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, attrs);
		ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, attrs);
		ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(context, attrs);
		// Insets are left 10, top 20, right 0 and bottom 30. On 100 by 100, (50,5) is in the top
		// band, (50,90) in the bottom band (y of 70 or more), and (5,50) in the left band; the
		// right band is empty, so (95,50) stays clear.
		Rect insets = new Rect(10, 20, 0, 30);
		View[] views = { frame, linear, relative };
		for (View view : views) {
			assertEquals(0, render(view).getPixel(50, 5));
		}
		frame.fitSystemWindows(insets);
		linear.fitSystemWindows(insets);
		relative.fitSystemWindows(insets);
		for (View view : views) {
			Bitmap bitmap = render(view);
			assertEquals(Color.BLUE, bitmap.getPixel(50, 5));
			assertEquals(Color.BLUE, bitmap.getPixel(50, 90));
			assertEquals(Color.BLUE, bitmap.getPixel(5, 50));
			assertEquals(0, bitmap.getPixel(95, 50));
			assertEquals(0, bitmap.getPixel(50, 50));
		}
	}

	@Test
	public void glideAppliesTheManifestModule() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDecodeFormat is not public, so it is opened by reflection.
		Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		// Glide's own default is PREFER_RGB_565; GlideConfiguration asks for ARGB_8888.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
	}
}
