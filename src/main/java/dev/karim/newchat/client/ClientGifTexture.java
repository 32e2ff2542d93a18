/*
 * Finds image links in chat text and loads each one into a list of frame textures, cached by
 * resolved URL. getOrLoad is meant to be polled: the first call marks the URL LOADING and submits
 * a download to a three-thread daemon pool, and later calls return the same entry until it becomes
 * READY or FAILED. Decoding and downscaling to PNG bytes happen on the pool thread. The frames are
 * then passed to method_4616 inside class_310.method_1551().execute, where the cache entry is
 * replaced. clear releases every cached frame and empties both maps.
 */
package dev.karim.newchat.client;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class ClientGifTexture {

	// ===================== Frame & animation data structures =====================

	public record GifFrame(class_2960 texture, int delayMs) {}

	/**
	 * Frames play in list order, and each frame is shown for its own delayMs.
	 */
	public static final class AnimatedGif {
		private final List<GifFrame> frames;
		private final int totalDurationMs;
		private final int width;
		private final int height;

		private final String url;

		public AnimatedGif(
			List<GifFrame> frames, int width, int height, String url
		) {
			this.frames = frames;
			this.width = width;
			this.height = height;
			this.url = url;
			int dur = 0;
			for (GifFrame f : frames)
				dur += f.delayMs();
			// The loop sum has a floor of 100 ms. With two 40 ms frames the cycle is 100 ms, so
			// times 80 to 99 fall through the loop in getCurrentTexture and show frame 0.
			this.totalDurationMs = Math.max(dur, 100);
		}

		public class_2960 getCurrentTexture() {
			if (frames.isEmpty())
				return null;
			if (frames.size() == 1 || totalDurationMs <= 0)
				return frames.get(0).texture();
			// The frame is picked from the wall clock rather than from stored state, so every
			// caller sees the same frame at the same moment and nothing needs advancing per tick.
			long time = System.currentTimeMillis() % totalDurationMs;
			long accum = 0;
			for (GifFrame f : frames) {
				accum += f.delayMs();
				if (time < accum)
					return f.texture();
			}
			return frames.get(0).texture();
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getFrameCount() {
			return frames.size();
		}

		public String getUrl() {
			return url;
		}

		/**
		 * Hands each frame id to method_4615. It does nothing when class_310.method_1551() or its
		 * method_1531() is null.
		 */
		public void release() {
			class_310 mc = class_310.method_1551();
			if (mc == null || mc.method_1531() == null)
				return;
			for (GifFrame f : frames) {
				mc.method_1531().method_4615(f.texture());
			}
		}
	}

	public enum Status {LOADING, READY, FAILED}

	public record GifEntry(Status status, AnimatedGif gif, String error) {}

	private static final AtomicLong NEXT_TEX_ID = new AtomicLong();
	/**
	 * Holds the latest status per resolved URL. A FAILED entry stays here, so that URL is not
	 * retried until clear runs.
	 */
	private static final Map<String, GifEntry> CACHE = new ConcurrentHashMap<>();
	/**
	 * Because add is atomic, only one caller per resolved URL submits a load, even when several
	 * threads call getOrLoad at the same time.
	 */
	private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "NewChat-GifLoader");
		t.setDaemon(true);
		return t;
	});

	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(6))
		.followRedirects(HttpClient.Redirect.ALWAYS)
		.build();

	/**
	 * A lazy prefix runs up to the first image extension or known host path, and a greedy tail
	 * then takes the rest of the URL-safe characters. Both parts also accept §.
	 */
	public static final Pattern GIF_URL_PATTERN =
		Pattern.compile(
			"(?i)https?://[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%§]+?(?:\\.(?:gif|png|jpe?g|webp)|giphy\\.com/gifs/|(?:media|c)\\.tenor\\.com/|tenor\\.com/view/|i\\.imgur\\.com/)[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%§]*");

	public static String extractGifUrl(String text) {
		if (text == null || text.isBlank())
			return null;
		Matcher m = GIF_URL_PATTERN.matcher(text);
		if (m.find()) {
			String url = m.group();
			// Trailing punctuation is stripped repeatedly. For example, a match ending "a.gif)."
			// loses "." and then ")", leaving "...a.gif".
			while (url.endsWith(".") || url.endsWith(",") || url.endsWith(")")
			       || url.endsWith(">") || url.endsWith("]")) {
				url = url.substring(0, url.length() - 1);
			}
			return url;
		}
		return null;
	}

	public static String resolveUrl(String raw) {
		if (raw == null || raw.isBlank())
			return raw;
		String url = raw.strip();
		if (url.contains("§")) {
			// A § followed by a formatting-code character becomes &, so "§a" turns into "&a".
			url = url.replaceAll("§([0-9a-fk-orA-FK-OR])", "&$1");
		}
		if (url.contains("format=webp")) {
			url = url.replace("format=webp", "format=png");
		}
		Matcher gm = Pattern
			.compile("(?i)https?://(?:www\\.)?giphy\\.com/gifs/(?:[a-zA-Z0-9_-]+-)?([a-zA-Z0-9]+)")
			.matcher(url);
		if (gm.find()) {
			return "https://i.giphy.com/media/" + gm.group(1) + "/giphy.gif";
		}
		return url;
	}

	public static GifEntry getOrLoad(String rawUrl) {
		if (rawUrl == null || rawUrl.isBlank())
			return null;
		String resolved = resolveUrl(rawUrl);

		GifEntry existing = CACHE.get(resolved);
		if (existing != null)
			return existing;

		// The LOADING entry is stored before submitting, so the get below cannot return null. It
		// may already return a finished entry if the load completed quickly.
		if (PENDING.add(resolved)) {
			CACHE.put(resolved, new GifEntry(Status.LOADING, null, null));
			EXECUTOR.submit(() -> loadAsync(resolved, rawUrl));
		}
		return CACHE.get(resolved);
	}

	private static void loadAsync(String resolvedUrl, String originalUrl) {
		try {
			String fetchUrl = resolvedUrl;
			// For a tenor page, the HTML is fetched and the first media.tenor.com .gif link in it
			// is used. If that step fails in any way, the page URL itself is downloaded instead.
			if (fetchUrl.toLowerCase(Locale.ROOT).contains("tenor.com/view/")) {
				try {
					HttpRequest req = HttpRequest.newBuilder()
						.uri(URI.create(fetchUrl))
						.header(
							"User-Agent",
							"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
						.timeout(Duration.ofSeconds(6))
						.GET()
						.build();
					String html = HTTP_CLIENT
						.send(req, HttpResponse.BodyHandlers.ofString())
						.body();
					Matcher tm = Pattern
						.compile("(https?://media\\.tenor\\.com/[^\"'\\s]+\\.gif)")
						.matcher(html);
					if (tm.find()) {
						fetchUrl = tm.group(1);
					}
				} catch (Exception ignored) {
				}
			}

			HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(fetchUrl))
				.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
				.timeout(Duration.ofSeconds(10))
				.GET()
				.build();

			HttpResponse<byte[]> response =
				HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
			// A non-200 status or an empty body falls to the outer catch and is cached as FAILED
			// with the text "HTTP <code>".
			if (response.statusCode() != 200 || response.body() == null
			    || response.body().length == 0) {
				throw new RuntimeException("HTTP " + response.statusCode());
			}

			byte[] bytes = response.body();
			// The limit is 16 × 1024 × 1024 bytes, checked after the whole body has been read.
			if (bytes.length > 16 * 1024 * 1024)
				throw new RuntimeException("GIF exceeds 16MB limit");

			List<FrameData> decodedFrames = decodeGifFrames(bytes);
			if (decodedFrames.isEmpty())
				throw new RuntimeException("No decodable frames in GIF");

			// The first decoded frame supplies the reported size. Every frame in a list has the
			// same size, because each decoder outputs one target size.
			int w = decodedFrames.get(0).width;
			int h = decodedFrames.get(0).height;

			// Only the method_4309 decode and the method_4616 calls wait for the client thread.
			// PENDING is cleared in the finally block on this path and in the outer catch
			// otherwise, so every load clears it exactly once.
			class_310.method_1551().execute(() -> {
				try {
					List<GifFrame> registered = new ArrayList<>();
					for (FrameData fd : decodedFrames) {
						class_1011 nativeImage =
							class_1011.method_4309(new ByteArrayInputStream(fd.pngBytes));
						class_2960 id = class_2960.method_60655(
							"newchat", "gif/" + NEXT_TEX_ID.incrementAndGet());
						class_310.method_1551()
							.method_1531()
							.method_4616(
								id,
								new class_1043(
									() -> "newchat_gif_frame", nativeImage));
						registered.add(new GifFrame(id, fd.delayMs));
					}
					AnimatedGif anim = new AnimatedGif(registered, w, h, originalUrl);
					CACHE.put(resolvedUrl, new GifEntry(Status.READY, anim, null));
				} catch (Exception failure) {
					CACHE.put(
						resolvedUrl, new GifEntry(Status.FAILED, null, failure.getMessage()));
				} finally {
					PENDING.remove(resolvedUrl);
				}
			});

		} catch (Exception | OutOfMemoryError ex) {
			CACHE.put(resolvedUrl, new GifEntry(Status.FAILED, null, ex.getMessage()));
			PENDING.remove(resolvedUrl);
		}
	}

	private record FrameData(byte[] pngBytes, int delayMs, int width, int height) {}

	private static boolean isGif(byte[] bytes) {
		// Checks for the six-byte "GIF87a" or "GIF89a" header.
		return bytes != null && bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I'
		       && bytes[2] == 'F' && bytes[3] == '8' && (bytes[4] == '7' || bytes[4] == '9')
		       && bytes[5] == 'a';
	}

	private static List<FrameData> decodeStaticImage(byte[] bytes) {
		try {
			BufferedImage img =
				ImageIO.read(new ByteArrayInputStream(bytes));
			if (img != null) {
				int origW = img.getWidth();
				int origH = img.getHeight();
				float scale = 1f;
				// Large images are fitted within 480×320 while keeping their aspect ratio. For
				// example, 960×480 gives scale min(0.5, 0.667) = 0.5, which yields 480×240.
				if (origW > 480 || origH > 320)
					scale = Math.min(480f / origW, 320f / origH);
				int targetW = Math.max(1, (int) (origW * scale));
				int targetH = Math.max(1, (int) (origH * scale));

				BufferedImage scaled = new BufferedImage(
					targetW, targetH, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = scaled.createGraphics();
				g.drawImage(img, 0, 0, targetW, targetH, null);
				g.dispose();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(scaled, "png", baos);
				return List.of(new FrameData(baos.toByteArray(), 1000, targetW, targetH));
			}
		} catch (Exception ignored) {
		}
		// If ImageIO cannot read the bytes, class_1011.method_4309 is tried on the original bytes,
		// which are kept at full size. The try-with-resources closes that image because only the
		// bytes are returned. If both attempts fail, the result is an empty list.
		try (class_1011 nativeImage = class_1011.method_4309(new ByteArrayInputStream(bytes))) {
			if (nativeImage != null && nativeImage.method_4307() > 0 && nativeImage.method_4323() > 0) {
				int w = nativeImage.method_4307();
				int h = nativeImage.method_4323();
				return List.of(new FrameData(bytes, 1000, w, h));
			}
		} catch (Exception ignored) {
		}
		return List.of();
	}

	private static List<FrameData> decodeGifFrames(byte[] bytes) throws Exception {
		if (!isGif(bytes))
			return decodeStaticImage(bytes);

		ImageReader reader = null;
		ImageInputStream in = null;
		Graphics2D g2d = null;
		try {
			Iterator<ImageReader> readers =
				ImageIO.getImageReadersByFormatName("gif");
			if (!readers.hasNext())
				return decodeStaticImage(bytes);
			reader = readers.next();
			in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
			reader.setInput(in, false);

			// Passing true makes the reader scan the whole stream to count frames.
			int totalCount = reader.getNumImages(true);
			if (totalCount <= 0) {
				reader.dispose();
				in.close();
				return decodeStaticImage(bytes);
			}

			// The first frame's size is used for the compositing canvas.
			int origW = reader.getWidth(0);
			int origH = reader.getHeight(0);
			if (origW <= 0 || origH <= 0) {
				reader.dispose();
				in.close();
				return List.of();
			}

			float scale = 1f;
			// The fit box for animations is smaller, at 360×240.
			if (origW > 360 || origH > 240)
				scale = Math.min(360f / origW, 240f / origH);
			int targetW = Math.max(1, (int) (origW * scale));
			int targetH = Math.max(1, (int) (origH * scale));

			// The step thins long animations to about 50 kept frames. 99 frames keep all 99, while
			// 120 frames give step 2 and keep frames 0, 2, …, 118, which is 60 frames.
			int step = Math.max(1, totalCount / 50);

			BufferedImage master = new BufferedImage(
				origW, origH, BufferedImage.TYPE_INT_ARGB);
			// Each frame is drawn at its offset over what earlier frames left on this canvas, so a
			// partial frame shows over the full picture.
			g2d = master.createGraphics();

			List<FrameData> result = new ArrayList<>();
			for (int i = 0; i < totalCount; i++) {
				int left = 0, top = 0, delayMs = 100;

				try {
					IIOMetadata meta = reader.getImageMetadata(i);
					Node root = meta.getAsTree(meta.getNativeMetadataFormatName());
					for (Node child = root.getFirstChild(); child != null;
					     child = child.getNextSibling()) {
						String nodeName = child.getNodeName();
						if ("ImageDescriptor".equalsIgnoreCase(nodeName)) {
							NamedNodeMap attrs = child.getAttributes();
							Node lNode = attrs.getNamedItem("imageLeftPosition");
							Node tNode = attrs.getNamedItem("imageTopPosition");
							if (lNode != null)
								left = Integer.parseInt(lNode.getNodeValue());
							if (tNode != null)
								top = Integer.parseInt(tNode.getNodeValue());
						} else if ("GraphicControlExtension".equalsIgnoreCase(nodeName)) {
							NamedNodeMap attrs = child.getAttributes();
							Node delayNode = attrs.getNamedItem("delayTime");
							if (delayNode != null) {
								// delayTime is in hundredths of a second, with a floor of 30 ms. A
								// value of 2 gives 20, raised to 30 ms. A frame with no
								// GraphicControlExtension, or with unreadable metadata, keeps the
								// 100 ms default.
								int d = Integer.parseInt(delayNode.getNodeValue()) * 10;
								delayMs = Math.max(30, d);
							}
						}
					}
				} catch (Exception ignored) {
				}

				BufferedImage rawFrame = reader.read(i);
				// Every frame is composited, even ones that are not kept, so the sampled snapshots
				// still show the correct picture.
				g2d.drawImage(rawFrame, left, top, null);

				if (i % step == 0) {
					BufferedImage scaledSnap = new BufferedImage(
						targetW, targetH, BufferedImage.TYPE_INT_ARGB);
					Graphics2D snapG = scaledSnap.createGraphics();
					snapG.drawImage(master, 0, 0, targetW, targetH, null);
					snapG.dispose();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(scaledSnap, "png", baos);
					// The delay is multiplied by step so the thinned animation lasts about as long
					// as the original. A 50 ms frame at step 2 becomes 100 ms.
					result.add(new FrameData(baos.toByteArray(), delayMs * step, targetW, targetH));
				}
			}
			g2d.dispose();
			reader.dispose();
			in.close();
			return result.isEmpty() ? decodeStaticImage(bytes) : result;
		} catch (Exception ex) {
			if (g2d != null)
				g2d.dispose();
			if (reader != null)
				reader.dispose();
			if (in != null)
				try {
					in.close();
				} catch (IOException ignored) {
				}
			// Any read or encode error releases the reader, stream and graphics, then falls back
			// to a single static frame.
			return decodeStaticImage(bytes);
		}
	}

	public static void clear() {
		for (GifEntry e : CACHE.values()) {
			if (e != null && e.gif() != null) {
				e.gif().release();
			}
		}
		// A load that is still running can put its entry back into CACHE after this call, because
		// PENDING is cleared as well.
		CACHE.clear();
		PENDING.clear();
	}
}
