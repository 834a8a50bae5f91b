package com.dranobex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dranobex.android.controller.MainController;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.DranobexServer;

/**
 * The start (README): runs the replacement server, points the app at it, launches MainController
 * as Android's launcher would and writes a picture of the screen it shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.StartIfNeeded.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram
{
	@Test
	public void start() throws Exception
	{
		DranobexServer server = new DranobexServer(0);
		server.start();
		System.setProperty("dranobex.server", server.getBaseUrl());
		Host host = new Host();
		host.launch(MainController.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		host.step();
		host.step();
		host.run(500);
		View screen = host.top().getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server.stop();
	}
}
