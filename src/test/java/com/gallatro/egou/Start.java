/*
 * Unlike the Harness tests, builds each activity itself with Robolectric and asserts nothing. Its
 * output is meant for reading, and a failing step shows only as an exception.
 */
package com.gallatro.egou;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatro.egou.activity.Index;
import com.gallatro.egou.activity.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: does what a launcher tap does (MyApp, then the
 * launcher activity Index, then the activity it starts), lets the main looper run while replies
 * arrive and the splash passes, then prints the texts on the screen and writes target/start.png.
 * Run it with the replacement server up: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class Start {
	@Test
	public void start() throws Exception {
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		// Index's start request is only recorded, so Main is built from that same intent and gets
		// its extras.
		Intent next = shadowOf(index).getNextStartedActivity();
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		// 60 rounds of a real 100 ms sleep followed by draining the looper. The sleeps let replies
		// from other threads arrive, and each idle runs the UI work they queued.
		for (int i = 0; i < 60; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = main.getWindow().getDecorView();
		print_texts(root);
		// The decor view has the size set by the qualifiers, and NATIVE graphics mode makes draw
		// put real pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void print_texts(View view) {
		// Invisible or gone views are skipped with all their children, so texts of hidden tabs are
		// not printed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print_texts(group.getChildAt(i));
		}
	}
}
