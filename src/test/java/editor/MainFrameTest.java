/*
 * Exercises MainFrame's command-line entry with a single PNG plus factor and output folder, with
 * an ini list, and with no argument in a child JVM, and also exercises compress_files. The helpers
 * draw a 32x16 ARGB PNG from source(x, y), so each output pixel can be checked against a value
 * recomputed from its coordinates. Each test runs inside a TemporaryFolder and then checks which
 * files MainFrame wrote, or counts them.
 */
package editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainFrameTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Left half fades in, right half is opaque; the colour changes from row to row.
	static int source(int x, int y) {
		// Alpha runs 0..240 across the left half, for example x = 3 gives 48, and every pixel from
		// x = 16 on is opaque.
		int alpha = x < 16 ? x * 16 : 255;
		// Red is fixed at 200 and blue at 40, while green is y * 12, which tops out at 180 for y =
		// 15 and so never overflows into red.
		return (alpha << 24) | (200 << 16) | (y * 12 << 8) | 40;
	}

	/**
	 * Creates dir if needed and returns the path as a string, which is the form MainFrame.main
	 * takes.
	 */
	static String png(File dir, String name) throws Exception {
		BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 32; x++) {
				image.setRGB(x, y, source(x, y));
			}
		}
		dir.mkdirs();
		File file = new File(dir, name);
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	static void near(int expected, int actual) {
		// The tolerance of 12 absorbs JPEG loss in the mask and rounding when the mask is merged
		// back.
		assertTrue(expected + " vs " + actual, Math.abs(expected - actual) <= 12);
	}

	/**
	 * A split always leaves name.jpg and the mask name_.jpg.
	 */
	static void assertSplit(File dir, String name) {
		assertTrue(new File(dir, name + ".jpg").isFile());
		assertTrue(new File(dir, name + "_.jpg").isFile());
	}

	@Test
	public void pngModeSplitsAndMerges() throws Exception {
		String in = png(tmp.getRoot(), "a.png");
		File out = tmp.newFolder("out"), cache = tmp.newFolder("cache");
		// write_jpg must close its image stream, which also removes the stream's cache file.
		ImageIO.setCacheDirectory(cache);
		try {
			MainFrame.main(new String[] { in, "0.8", out.getPath(), "true" });
		} finally {
			ImageIO.setCacheDirectory(null);
		}
		// An empty cache folder shows that every cached image stream was closed.
		assertEquals(0, cache.list().length);

		BufferedImage mask = ImageIO.read(new File(out, "a_.jpg"));
		// The merged file name embeds the factor formatted to two decimals, so 0.8 gives
		// a_0.80.png under the default locale.
		BufferedImage merged = ImageIO.read(new File(out, "a_" + String.format("%.2f", 0.8) + ".png"));
		assertSplit(out, "a");
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 32; x++) {
				int alpha = source(x, y) >>> 24;
				int grey = mask.getRGB(x, y);
				// The mask is grey, so its red and blue channels agree.
				near(grey & 0xff, grey >> 16 & 0xff);
				near(alpha, grey & 0xff);
				int pixel = merged.getRGB(x, y);
				near(alpha, pixel >>> 24);
				// Colour is compared only on opaque pixels, because transparent ones carry no
				// visible colour.
				if (alpha == 255) {
					for (int shift = 0; shift < 24; shift += 8) {
						near(source(x, y) >> shift & 0xff, pixel >> shift & 0xff);
					}
				}
			}
		}

		// A fourth argument that is a file name is used as the merged file's name.
		MainFrame.main(new String[] { in, "0.8", out.getPath(), "other.png" });
		assertTrue(new File(out, "other.png").isFile());

		File none = tmp.newFolder("none");
		// An empty fourth argument leaves only the two split JPEGs.
		MainFrame.main(new String[] { in, "0.8", none.getPath(), "" });
		assertSplit(none, "a");
		assertEquals(2, none.list().length);
	}

	@Test
	public void iniModeFollowsEachLine() throws Exception {
		File root = tmp.getRoot();
		File res = new File(root, "res"), save = new File(root, "save"), other = new File(root, "other");
		File res2 = new File(root, "res2");
		save.mkdirs();
		other.mkdirs();
		for (String name : new String[] { "a.png", "b.png", "c.png", "d.png" }) {
			png(res, name);
		}
		png(res2, "e.png");
		File ini = new File(root, "list.ini");
		// A "$" line sets a source folder, an output folder and an option, and each "@" line names
		// an image with its factor, then an optional output folder and an optional merge flag or
		// merged name.
		Files.write(ini.toPath(), ("$" + res + "," + save + ",remove_png;\n@a.png,0.8;\n@b.png,0.5," + other
				+ ";\n@c.png,0.8," + other + ",true;\n@d.png,0.8," + other + ",d2.png;\n$" + res2 + ",null;\n@e.png,0.8;\n")
						.getBytes("UTF-8"));
		MainFrame.main(new String[] { ini.getPath() });

		assertSplit(save, "a");
		assertSplit(other, "b");
		assertSplit(other, "c");
		assertTrue(new File(other, "c_" + String.format("%.2f", 0.8) + ".png").isFile());
		assertTrue(new File(other, "d2.png").isFile());
		// b contributes 2 files and c and d contribute 3 each, which makes six JPEGs and two PNGs.
		assertEquals(6 + 2, other.list().length);
		assertSplit(res2, "e");
		assertEquals(0, res.list().length);
		assertFalse(new File(res2, "e.png").exists());
	}

	@Test
	public void noArgumentReadsFileListBesideTheSources() throws Exception {
		File dir = tmp.getRoot();
		png(dir, "z.png");
		Files.write(new File(dir, "file_list.ini").toPath(), "@z.png,0.5;\n".getBytes("UTF-8"));
		// A child JVM is needed so the working directory can be dir, and headless mode lets AWT
		// run without a display.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "editor.MainFrame").directory(dir).inheritIO().start();
		assertEquals(0, p.waitFor());
		assertSplit(dir, "z");
		// Without remove_png, the source image stays in place.
		assertTrue(new File(dir, "z.png").isFile());
	}

	@Test
	public void compressFilesZipsByName() throws Exception {
		File a = tmp.newFile("a.txt"), b = tmp.newFile("b.bin");
		Files.write(a.toPath(), "hello".getBytes("UTF-8"));
		Files.write(b.toPath(), new byte[] { 0, 1, 2, (byte) 255 });
		String zip = new File(tmp.getRoot(), "x.zip").getPath();
		MainFrame.compress_files(new File[] { a, b }, zip);

		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (File f : new File[] { a, b }) {
			ZipEntry entry = in.getNextEntry();
			// Entries come back in array order, each named by the bare file name.
			assertEquals(f.getName(), entry.getName());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != -1;) {
				bytes.write(c);
			}
			assertArrayEquals(Files.readAllBytes(f.toPath()), bytes.toByteArray());
		}
		assertNull(in.getNextEntry());
		in.close();
	}

	@Test
	public void badInputWritesNothing() throws Exception {
		File out = tmp.newFolder("out");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			MainFrame.main(new String[] { new File(tmp.getRoot(), "missing.png").getPath(), "0.8", out.getPath(), "true" });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString("UTF-8").contains("不存在"));

		// With only three arguments nothing is written, and the earlier missing-file call has not
		// written anything either.
		MainFrame.main(new String[] { png(tmp.getRoot(), "a.png"), "0.8", out.getPath() });
		assertEquals(0, out.list().length);
	}
}
