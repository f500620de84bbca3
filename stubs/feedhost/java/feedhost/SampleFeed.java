/*
 * Part of the feed host stand-in (see README.md): writes the show's sample feed, at both
 * feed URLs the app fetches, and a small media file for each of its enclosures.
 */
package feedhost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class SampleFeed {
    public static final String[] FEED_PATHS = {"feeds/show/feed.xml", "feed.xml"};
    public static final String HOST = "http://podcast.example";

    /** The enclosure URL of episode number (1 is the oldest). */
    public static String mediaUrl(int number) {
        return HOST + mediaPath(number);
    }

    public static String mediaPath(int number) {
        return String.format(Locale.ENGLISH, "/media/edl-%02d.mp3", number);
    }

    /** The bytes of episode number's media file: some tens of KB, each file its own. */
    public static byte[] media(int number) {
        byte[] data = new byte[30000 + number * 1500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + number * 7 + (i >> 8));
        }
        return data;
    }

    /** The duration of episode number as the feed gives it, minutes:seconds. */
    public static String duration(int number) {
        return String.format(Locale.ENGLISH, "%d:%02d", 50 + number * 2, (number * 7) % 60);
    }

    public static String title(int number) {
        return "Episode " + number + ": Everyday Linux " + number;
    }

    /** A feed of the newest `items` episodes, newest first, and their media files. */
    public static void write(File root, int items) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                + "<channel>\n<title>Everyday Linux</title>\n<link>" + HOST + "/</link>\n"
                + "<description>Life in the context of Linux.</description>\n");
        DateTimeFormatter rfc822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        ZonedDateTime first = ZonedDateTime.of(2014, 1, 6, 8, 0, 0, 0, ZoneOffset.UTC);
        for (int n = items; n >= 1; n--) {
            rss.append("<item>\n<title>").append(title(n)).append("</title>\n")
                    .append("<description>Show notes of episode ").append(n)
                    .append(": news, commentary and the week in Linux.</description>\n")
                    .append("<author>show@podcast.example (Everyday Linux)</author>\n")
                    .append("<itunes:title>").append(n).append("</itunes:title>")
                    .append("<itunes:author>Everyday Linux</itunes:author>\n")
                    .append("<enclosure url=\"").append(mediaUrl(n))
                    .append("\" length=\"").append(media(n).length).append("\" type=\"audio/mpeg\"/>\n")
                    .append("<itunes:duration>").append(duration(n)).append("</itunes:duration>\n")
                    .append("<pubDate>").append(rfc822.format(first.plusWeeks(n - 1)))
                    .append("</pubDate>\n</item>\n");
            File media = new File(root, mediaPath(n));
            media.getParentFile().mkdirs();
            Files.write(media.toPath(), media(n));
        }
        rss.append("</channel>\n</rss>\n");
        for (String path : FEED_PATHS) {
            File feed = new File(root, path);
            feed.getParentFile().mkdirs();
            Files.write(feed.toPath(), rss.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
