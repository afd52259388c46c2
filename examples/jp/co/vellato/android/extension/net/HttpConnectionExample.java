package jp.co.vellato.android.extension.net;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import jp.co.vellato.android.extension.net.HttpDefaultConnection.HttpExVersion;

/**
 * GET and multipart POST (a text part and a JPEG file) through both connection kinds against a
 * local server on 127.0.0.1 (LocalWebServer from stubs/test), printing what came back.
 * Runs on a plain JVM: these classes use no Android class.
 */
public class HttpConnectionExample {
	public static void main(String[] args) throws Exception {
		LocalWebServer server = new LocalWebServer(false);
		File jpeg = File.createTempFile("photo", ".jpg");
		// A 64x48 all-black JPEG on disk, so the multipart POST uploads a real image file.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		try {
			// Each HttpExVersion gets its own connection from the factory, so every implementation
			// sends the same requests.
			for (HttpExVersion version : HttpExVersion.values()) {
				HttpConnectionEx con = HttpDefaultConnection.createHttpConnection(version);
				System.out.println("== " + version + ": " + con.getClass().getSimpleName());
				String got = con.getRequest(server.url("/echo"));
				System.out.println("GET       " + con.getLastStatusCode() + " " + got);
				got = con.postMultiPart(server.url("/echo"), Arrays.asList(new MultiPartParams("title", "hello"),
						new MultiPartParams("photo", jpeg.getPath(), ParamType.image)), null, "UTF-8");
				System.out.println("multipart " + con.getLastStatusCode() + " " + got);
			}
		} finally {
			// Runs even when a request throws, so the server is stopped and the temp file removed.
			server.stop();
			jpeg.delete();
		}
	}
}
