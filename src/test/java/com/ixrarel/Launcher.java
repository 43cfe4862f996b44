/*
 * Starts the app at a fixed spot: it creates and starts ChatService, builds MainActivity, and
 * waits for the address text and at least one washer marker. It then prints the visible text of
 * the screen, the map centre and each washer marker, and writes the drawn decor view to a PNG.
 * NATIVE graphics mode draws the views for real, so the saved picture shows the screen.
 */
package com.ixrarel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.ixrarel.activity.MainActivity;
import com.ixrarel.service.ChatService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: the server replacement on 127.0.0.1, the device in Hangzhou,
 * ChatService created as on startService, then MainActivity. Prints the main screen and saves
 * target/main-screen.png. Run by the README's start command; the test command leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends ServerCase {

	@Test
	public void launch() throws Exception {
		locate(app, 30.2590, 120.1620);
		// startCommand(0, 1) passes no flags and start id 1, as a single startService call would.
		Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final BaiduMap map = ((MapView) main.findViewById(R.id.bmapView)).getMap();
		final TextView place = (TextView) main.findViewById(R.id.txtplace);
		waitFor("the address and the washers nearby",
				() -> place.getText().length() > 0 && MainScreenTest.washers(map).size() > 0);

		System.out.println("== Main screen ==");
		print(main.getWindow().getDecorView());
		System.out.println("map centre: " + map.getMapStatus().target.latitude + ", " + map.getMapStatus().target.longitude);
		for (MarkerOptions m : MainScreenTest.washers(map))
			System.out.println("washer marker: " + m.getPosition().latitude + ", " + m.getPosition().longitude);

		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size from setup; a zero width or height would
		// make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + file.getAbsolutePath());
	}

	/**
	 * Visits depth first in child order and skips the whole subtree of any view that is not
	 * VISIBLE; TextViews with empty text print nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
