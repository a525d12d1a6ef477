/*
 * Runs each site's comment parser on article pages from StubWebServer, fetched with
 * OfflineLoader.downloadOfflineText and with their quotes turned into spaces. It then checks the
 * parsed Comment fields: author, date text, avatar URL, link, text and comment picture. Parsers
 * append to the comments list, which JUnit creates new for every test, so each test starts from an
 * empty list. The last test covers pages without comments, null pages, and URLs that give nothing.
 */
package com.blogspot.dordenix.pronews.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blogspot.dordenix.pronews.dto.Comment;
import com.blogspot.dordenix.pronews.task.OfflineLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubweb.StubWebServer;

/** Each site's parser on the stand-in's article pages, read as the reader reads them. */
@RunWith(RobolectricTestRunner.class)
public class CommentsParserTest {

	/**
	 * The article URLs the pages come from. Parsers also use them as the base for comment anchors
	 * and links.
	 */
	static final String AFS = "http://aftershock.news/node/1234567";
	static final String ASTRO = "http://www.astronews.ru/news/2024/20240312-comet.html";
	static final String TOPWAR = "https://topwar.ru/235012-na-poligone-zavershilis-ispytanija-vezdehoda.html";
	static final String PDA = "http://4pda.ru/2024/03/12/425001/";
	static final String DRIVE = "http://drive.ru/news/cars/13254";

	final List<Comment> comments = new ArrayList<Comment>();

	@Before
	public void setUp() {
		// Must run before page() fetches anything.
		StubWebServer.ensureStarted();
	}

	/** The page with its quotes turned into spaces, as NewsReadActivity hands it on. */
	static String page(final String url) throws Exception {
		// Both double and single quotes become spaces, which is why the pattern in the avatar test
		// reads class= avatar with spaces.
		return OfflineLoader.downloadOfflineText(new URL(url)).replaceAll("[\"']", " ");
	}

	/**
	 * Compares four fields of a comment. Callers pass the comment's own link where only the link's
	 * form is checked separately.
	 */
	static void check(final Comment c, final String name, final String date, final String pic, final String link) {
		assertEquals(name, c.getUserName());
		assertEquals(date, c.getDateTime());
		assertEquals(pic, c.getUserPicUrl());
		assertEquals(link, c.getLink());
	}

	@Test
	public void aftershockTakesLinksFromTheSiteAndTheFirstPictureOfAComment() throws Exception {
		CommentsParser.parseCommentsAfs(page(AFS), 1, AFS, comments);
		assertEquals(2, comments.size());
		check(comments.get(0), "Иван", "12.03.2024 - 10:15", "http://aftershock.news/avatars/ivan.png",
				"http://aftershock.news/?q=comment/901#comment-901");
		assertEquals("Отличная новость, ждём образцы на Земле.", comments.get(0).getText());
		assertNull(comments.get(0).getCommentPicUrl());
		final Comment c = comments.get(1);
		assertEquals("http://aftershock.news/?q=comment/902#comment-902", c.getLink());
		// The first picture in the comment body becomes its picture URL, and no object replacement
		// character is left in the text where the picture stood.
		assertEquals("http://aftershock.news/sites/default/files/mars-crater.png", c.getCommentPicUrl());
		assertTrue(c.getText(), c.getText().startsWith("Вот снимок этого кратера:") && c.getText().endsWith("Слои видны очень хорошо."));
		assertFalse("an image leaves no mark in the text", c.getText().contains("\uFFFC"));
	}

	@Test
	public void astronewsMakesAvatarsAbsoluteAndLinksEachCommentApart() throws Exception {
		CommentsParser.parseCommentsAstro(page(ASTRO), ASTRO, comments);
		assertEquals(2, comments.size());
		// Avatars come out absolute, and each link is the article URL with a fragment that differs
		// per comment.
		check(comments.get(0), "Орион", "12.03.2024 12:40", "http://www.astronews.ru/img/avatars/orion.png", comments.get(0).getLink());
		assertTrue(comments.get(0).getLink().startsWith(ASTRO + "#"));
		assertNotEquals(comments.get(0).getLink(), comments.get(1).getLink());
		assertEquals("Красивая комета, надеюсь увидеть её в бинокль.", comments.get(0).getText());
		assertEquals("Вега", comments.get(1).getUserName());
	}

	@Test
	public void topwarPairsAvatarsWithCommentsAndCompletesTheirUrls() throws Exception {
		CommentsParser.parseCommentsTopWar(page(TOPWAR), TOPWAR, comments);
		assertEquals(2, comments.size());
		// Avatars are paired with comments in page order.
		check(comments.get(0), "Сергей", "12 марта 2024 11:05", "https://topwar.ru/uploads/fotos/sergey.png", comments.get(0).getLink());
		assertEquals("Хорошая машина для севера, надеюсь, пойдёт в серию.", comments.get(0).getText());
		// A protocol-relative avatar gets https.
		check(comments.get(1), "Павел", "12 марта 2024 11:32", "https://topwar.ru/uploads/fotos/pavel.png", comments.get(1).getLink());
		assertEquals("Минус сорок пять \u2014 серьёзная проверка для техники.", comments.get(1).getText());
	}

	@Test
	public void topwarSkipsACommentWithoutAvatarAndRepeatsNone() throws Exception {
		// Removing the first avatar block leaves only the second comment. Its avatar is not moved
		// onto the first comment, and nothing is listed twice.
		CommentsParser.parseCommentsTopWar(page(TOPWAR).replaceFirst("<div class= avatar >.*?</div>", ""), TOPWAR, comments);
		assertEquals(1, comments.size());
		check(comments.get(0), "Павел", "12 марта 2024 11:32", "https://topwar.ru/uploads/fotos/pavel.png", comments.get(0).getLink());
	}

	@Test
	public void fourPdaHasNoAvatarsAndLinksToTheCommentAnchor() throws Exception {
		CommentsParser.parseComments4pda(page(PDA), PDA, comments);
		assertEquals(2, comments.size());
		// With no avatar the picture URL is null, and each link is the article URL plus #comment
		// and the comment id.
		check(comments.get(0), "Gadgeteer", "12.03.24 13:20", null, PDA + "#comment7001");
		check(comments.get(1), "Андроид", "12.03.24 13:47", null, PDA + "#comment7002");
		assertEquals("Главное, чтобы обновления выходили хотя бы три года.", comments.get(1).getText());
	}

	@Test
	public void driveFetchesTheTalkPageWithRepliesAndCutsTheDates() throws Exception {
		// The parser gets only the article URL and fetches the talk page itself, under
		// /talk/comments/ with the article's number. The page has three comments including one
		// reply, numbered 1 to 3 in the link fragment.
		CommentsParser.parseCommentsDrive(DRIVE, comments);
		assertEquals(3, comments.size());
		check(comments.get(0), "Водитель", "2 часа назад", "http://drive.ru/i/avatars/driver1.png", "http://drive.ru/talk/comments/13254#1");
		// The reply (a level-1 item) keeps its place in the numbering.
		check(comments.get(1), "Механик", "1 час назад", "http://drive.ru/i/avatars/driver2.png", "http://drive.ru/talk/comments/13254#2");
		check(comments.get(2), "Турист", "30 минут назад", "http://drive.ru/i/avatars/driver3.png", "http://drive.ru/talk/comments/13254#3");
		assertEquals("Подогрев руля в этом классе \u2014 приятный сюрприз.", comments.get(1).getText());
	}

	@Test
	public void pagesWithoutCommentsGiveNone() throws Exception {
		// A page without comment markup adds nothing from any of the page parsers.
		final String plain = page("http://news.example.com/2024/03/tram-line.html");
		CommentsParser.parseCommentsAfs(plain, 1, AFS, comments);
		CommentsParser.parseCommentsAstro(plain, ASTRO, comments);
		CommentsParser.parseCommentsTopWar(plain, TOPWAR, comments);
		CommentsParser.parseComments4pda(plain, PDA, comments);
		// A null page is accepted without throwing and adds nothing.
		CommentsParser.parseCommentsAfs(null, 1, AFS, comments);
		CommentsParser.parseComments4pda(null, PDA, comments);
		// No path after the host, and a talk page that the site does not have.
		CommentsParser.parseCommentsDrive("http://drive.ru/13254", comments);
		CommentsParser.parseCommentsDrive("http://drive.ru/news/cars/99999", comments);
		// A null URL adds nothing either.
		CommentsParser.parseCommentsDrive(null, comments);
		assertTrue(comments.isEmpty());
	}
}
