/*
 * Splits PNG images into two JPEG files, one holding the opaque colour and one a grey image whose
 * brightness is the alpha, and can rebuild a transparent PNG from that pair. main takes either a
 * single PNG path with quality, save directory and merge arguments, or an .ini list that
 * dispose_ini walks line by line, carrying directory and removal settings from "$" lines into each
 * "@" entry. dispose_png runs split_png first, because merge_png reads back the two JPEG files it
 * wrote under the same base name. write_jpg does the JPEG encoding for both files, and
 * compress_files zips a set of files.
 */
package editor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.Raster;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;

public class MainFrame extends JFrame {

	public static void main(String[] args) {
		// A null, empty or blank first argument falls back to file_list.ini in the working
		// directory.
		if (args == null || args.length < 1 || args[0] == null || args[0].trim().equalsIgnoreCase("")) {
			args = new String[] { "file_list.ini" };
		}
		try {
			// PNG mode needs args[1] to args[3]; a missing one throws and is printed by the catch
			// below. An argument ending in neither .png nor .ini does nothing.
			if (args[0].endsWith(".png")) {
				dispose_png(args[0], Double.parseDouble(args[1]), args[2], args[3]);
			} else if (args[0].endsWith(".ini")) {
				dispose_ini(args[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Returns true only for an existing regular file; the flag does not report the result of
	 * delete().
	 */
	public static boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且存在则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

	/**
	 * Reads every line before processing any, using the platform default charset.
	 */
	public static void dispose_ini(String iniFile) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile)));
		ArrayList<String> list = new ArrayList<String>();
		for (String str = null; (str = in.readLine()) != null;) {
			list.add(str);
		}
		in.close();
		// These three values persist across lines, so each "$" line affects all "@" lines after
		// it.
		String res_path = "";
		String save_path = ".";
		boolean remove = false;
		for (int i = 0; i < list.size(); i++) {
			String str = list.get(i).trim();
			// trim() never returns null; lines shorter than two characters are skipped.
			if (str == null || str.length() < 2) {
				continue;
			}

			// For example "$res,out;" gives res_path "res" and save_path "out", while "$res;" or
			// "$res,null;" saves next to the sources in "res".
			if (str.startsWith("$") && str.endsWith(";") && str.length() > 2) {
				// A limit of 0 drops trailing empty fields.
				String[] info = str.substring(1, str.length() - 1).split(",", 0);
				if (info != null) {
					if (info.length >= 1) {
						res_path = info[0].trim();
						if (info.length >= 2) {
							save_path = info[1].trim();
							if (save_path.equals("null")) {
								save_path = res_path;
							}
						} else {
							save_path = res_path;
						}
					}

					// once enabled, removal stays on for all following entries
					if (info.length >= 3 && info[2].trim().equals("remove_png")) {
						remove = true;
					}
				}
			} else if (str.startsWith("@") && str.endsWith(";") && str.length() > 2) {
				// For example "@a.png,0.8,dir,true;" with res_path "res" converts "res/a.png" at
				// quality 0.8 into "dir" and merges. A missing quality field throws and stops
				// every later line.
				String[] info = str.substring(1, str.length() - 1).split(",", 0);
				String png = info[0].trim();
				// With no earlier "$" line, sources resolve against "./".
				if (res_path.equals("")) {
					png = "./" + png;
				} else {
					png = res_path + "/" + png;
				}
				double quality = Double.parseDouble(info[1].trim());
				String save_dir = save_path;

				String merge = null;
				if (info.length >= 3) {
					save_dir = info[2].trim();
					if (info.length >= 4) {
						merge = info[3].trim();
					}
				}
				dispose_png(png, quality, save_dir, merge);
				if (remove) {
					deleteFile(png);
				}
			}

		}
	}

	/**
	 * 执行转换
	 * 
	 * @param png
	 *            png路径
	 * @param quality
	 *            jpg压缩质量
	 * @param save_path
	 *            保存路径
	 * @param merge
	 *            合并输出: "true" 或 png文件名
	 * @throws Exception
	 */
	public static void dispose_png(String png, double quality, String save_path, String merge) throws Exception {
		// Drops the last four characters, taken as ".png", so "res/a.png" with save_path "out"
		// gives base name "out/a".
		String old_png_info = new File(png).getName().trim();
		String name = save_path + "/" + old_png_info.substring(0, old_png_info.length() - 4);
		split_png(png, name, quality);

		// Null skips merging. "true" writes e.g. "out/a_0.80.png", formatted in the default
		// locale. A name ending in .png is placed in save_path, and any other value writes
		// nothing.
		if (merge != null) {
			String out = null;
			if (!"".equals(merge)) {
				if ("true".equalsIgnoreCase(merge)) {
					out = name + "_" + String.format("%.2f", quality) + ".png";
				} else if (merge.endsWith(".png")) {
					out = save_path + "/" + merge;
				}
			}
			long start = System.currentTimeMillis();
			if (out != null) {
				merge_png(name, out);
				System.out.println(System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * Writes name.jpg with colour and name_.jpg with alpha, both at the same quality; a missing
	 * source only prints a message.
	 */
	public static void split_png(String png, String name, double quality) throws Exception {
		File file = new File(png);
		if (!file.isFile()) {
			System.out.println(png + "不存在");
			return;
		}
		// ImageIO.read returns null when no reader accepts the file, and getWidth then throws.
		BufferedImage image = ImageIO.read(file);
		int wid = image.getWidth();
		int hig = image.getHeight();

		// create a TYPE_INT_ARGB copy of the source image
		BufferedImage buffImage1 = new BufferedImage(wid, hig, BufferedImage.TYPE_INT_ARGB);
		// Drawing onto an ARGB copy lets the loop read alpha and RGB the same way whatever the
		// source's pixel type.
		Graphics2D g = buffImage1.createGraphics();
		g.drawImage(image, null, 0, 0);
		Raster raster = buffImage1.getData();
		ColorModel colorModel = buffImage1.getColorModel();

		int[] jpg = new int[wid * hig];
		int[] jpg_ = new int[wid * hig];
		{
			int idx = 0;
			for (int h = 0; h < hig; h++) {
				for (int w = 0; w < wid; w++) {
					Object data = raster.getDataElements(w, h, null);
					int alpha = colorModel.getAlpha(data) & 0xff;
					int pixel = colorModel.getRGB(data) & 0xffffff;
					// Alpha is copied into R, G and B with full opacity, e.g. alpha 0x80 becomes
					// 0xFF808080.
					jpg_[idx] = (255 << 24) | (alpha << 16) | (alpha << 8) | alpha;
					// Colour keeps its RGB but is forced opaque, since JPEG stores no alpha.
					jpg[idx] = (255 << 24) | (pixel << 0);
					idx += 1;
				}
			}
		}

		Toolkit kit = Toolkit.getDefaultToolkit();
		Image mm2 = kit.createImage(new MemoryImageSource(wid, hig, jpg, 0, wid));

		BufferedImage jpg1 = new BufferedImage(wid, hig, BufferedImage.TYPE_INT_RGB);

		jpg1.createGraphics().drawImage(mm2, 0, 0, Color.black, null);
		write_jpg(jpg1, name + ".jpg", quality);

		for (int i = 0; i < jpg_.length; i++) {
			jpg_[i] = (255 << 24) | (jpg_[i] << 16) | (jpg_[i] << 8) | (jpg_[i] << 0);
		}
		mm2 = kit.createImage(new MemoryImageSource(wid, hig, jpg_, 0, wid));
		BufferedImage jpg1_ = new BufferedImage(wid, hig, BufferedImage.TYPE_INT_RGB);
		jpg1_.createGraphics().drawImage(mm2, 0, 0, Color.black, null);
		// The trailing underscore names the mask, e.g. "out/a_.jpg"; JPEG loss means rebuilt alpha
		// is approximate.
		write_jpg(jpg1_, name + "_" + ".jpg", quality);
		System.out.println(png + "转换成功");
	}

	/**
	 * Both JPEGs from split_png must exist and share size, since the mask is read at the colour
	 * image's coordinates.
	 */
	public static void merge_png(String name, String out_png) throws Exception {
		BufferedImage jpg1 = ImageIO.read(new File(name + ".jpg"));
		BufferedImage jpg1_ = ImageIO.read(new File(name + "_" + ".jpg"));
		int wid = jpg1.getWidth();
		int hig = jpg1.getHeight();
		int[] data = new int[wid * hig];
		int idx = 0;
		Raster raster1 = jpg1.getData();
		ColorModel cm1 = jpg1.getColorModel();
		Raster raster2 = jpg1_.getData();
		ColorModel cm2 = jpg1_.getColorModel();
		for (int h = 0; h < hig; h++) {
			for (int w = 0; w < wid; w++) {
				int pixel = cm1.getRGB(raster1.getDataElements(w, h, null));
				// The mask's red channel becomes alpha, e.g. colour 0x336699 with red 0x80 gives
				// 0x80336699.
				data[idx] = ((cm2.getRed(raster2.getDataElements(w, h, null)) & 0xff) << 24) | (pixel & 0xffffff);
				idx += 1;
			}
		}

		// build an image from the 1D array data
		Image mm = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(wid, hig, data, 0, wid));

		// create a TYPE_INT_ARGB destination image
		BufferedImage buffImage = new BufferedImage(wid, hig, BufferedImage.TYPE_INT_ARGB);

		// draw the image into the buffered image
		buffImage.createGraphics().drawImage(mm, 0, 0, null);

		// write the image
		ImageIO.write(buffImage, "png", new File(out_png));

	}

	/**
	 * Uses the first registered JPEG writer and overwrites any file at path.
	 */
	public static void write_jpg(BufferedImage bufImg, String path, double quality) throws Exception {
		String formatName = "jpg";
		ImageWriter writer = ImageIO.getImageWritersByFormatName(formatName).next();
		ImageWriteParam param = new JPEGImageWriteParam(null);
		// Explicit mode must be set before setCompressionQuality, which accepts only 0 to 1.
		param.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
		// quality 为压缩质量
		param.setCompressionQuality((float) quality);
		writer.reset();
		FileOutputStream os = new FileOutputStream(new File(path));
		ImageOutputStream ios = ImageIO.createImageOutputStream(os);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(bufImg, null, null), param);
		ios.close();
		os.flush();
		os.close();
	}

	/**
	 * True for null, empty or whitespace-only strings.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.length() == 0 || str.trim().equals("");
	}

	/**
	 * 压缩
	 * 
	 * @param files
	 *            ： 要压缩的文件
	 * @param name
	 *            ： 压缩后的名字
	 * @throws IOException
	 */
	public static void compress_files(File files[], String name) throws IOException {
		// Each entry takes the file's bare name, so two files with the same name from different
		// folders produce a duplicate-entry ZipException.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(name));
		try {
			for (int i = 0; i < files.length; i++) {
				File f = files[i];

				ZipEntry zipEntry = new ZipEntry(f.getName());
				out.putNextEntry(zipEntry);
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
				try {
					byte[] b = new byte[2048];
					int length = 0;
					while ((length = in.read(b)) != -1) {
						out.write(b, 0, length);
					}
				} finally {
					in.close();
				}
			}
		} finally {
			// Closing in finally finishes the archive even when reading a file fails.
			out.close();
		}
	}

}
