package com.blogspot.dordenix.pronews;

import com.blogspot.dordenix.pronews.commons.HttpWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ReaderScratchTest {
	@Test
	public void t() throws Exception {
		stubweb.StubWebServer.ensureStarted();
		String s = HttpWrapper.getInstance().downloadText(new URL("http://aftershock.news/node/1234567"), true);
		System.out.println("GOT: " + (s == null ? null : s.length()));
		java.io.InputStream in = new URL("http://aftershock.news/node/1234567").openStream();
		System.out.println("RAW: " + in.readAllBytes().length);
	}
}
