package com.zalvibex.prova;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): the backend replacement, the sync account and Wi-Fi, then the launcher
 * activity from the manifest's launcher intent, followed screen by screen. Each screen reached is written to
 * target/screens/&lt;Activity&gt;.png. Run it with: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		addAccount(System.getProperty("start.user", "student1"));
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity in the manifest", intent);
		File dir = new File(System.getProperty("project.basedir", "."), "target/screens");
		dir.mkdirs();
		System.out.println("backend: " + backend.url());
		while (intent != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			long end = System.currentTimeMillis() + 3000;
			intent = null;
			while (intent == null && System.currentTimeMillis() < end) {
				idleFor(200);
				Thread.sleep(50);
				intent = shadowOf(app).getNextStartedActivity();
			}
			File png = screenshot(activity, dir);
			System.out.println("screen: " + type.getSimpleName() + " -> " + png);
		}
	}

	private static File screenshot(Activity activity, File dir) throws IOException {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1024, 768);
		Bitmap bitmap = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
