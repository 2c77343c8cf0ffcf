/*
 * Stand-in for AWS (S3, EC2, CloudFormation, Auto Scaling), serving only the calls that
 * S3TransferManager makes. It is not AWS and not part of the program: it lets the program run
 * here, where AWS cannot be reached. JDK only; run it with
 *     java stubs/AwsStandIn.java <port|0> <data folder> [key-pair names, comma separated]
 * The program's JVM gets -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>
 * -Dcom.amazonaws.sdk.disableCertChecking=true, so the AWS SDK sends each request as
 * "CONNECT host:443" to this process, which ends TLS with a self-signed key made by keytool at its
 * start and answers by host name. S3 objects are files under <data folder>/<bucket>/<key>.
 * CloudFormation fetches no template: a stack only "launches" instances with loopback public IPs.
 * Signatures are not checked.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import javax.net.ssl.*;

/**
 * main accepts each loopback connection on its own thread, and serve turns it into a tunnel that
 * read parses into a Req per HTTP request. dispatch routes each Req by host name to s3 or to the
 * EC2, CloudFormation and Auto Scaling handlers, which build a Resp, mostly through xml, and write
 * sends it back. Shared state lives in static fields: uploads and etags are concurrent maps,
 * stacks is used only under its own lock taken in dispatch, and each Upload's parts are guarded by
 * that Upload.
 */
public class AwsStandIn {

	static final long STACK_TRANSITION_MILLIS = 3000;
	static final int INSTANCE_LIMIT = 20; // an account's instance limit: a larger stack rolls back
	static File data;
	static List<String> keyPairs = new ArrayList<>();
	static final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	static final Map<String, String[]> etags = new ConcurrentHashMap<>();
	static final List<Stack> stacks = new ArrayList<>();
	static int instanceCounter = 0;

	static class Upload { String bucket, key; long initiated = System.currentTimeMillis(); final TreeMap<Integer, byte[]> parts = new TreeMap<>(); }

	static class Stack {
		String region, name, id;
		long created = System.currentTimeMillis(), deleted = -1;
		List<String[]> instances = new ArrayList<>(); // id, group, ip
		Map<String, String> parameters;
		String failure = ""; // the reason of a failed creation, which then rolls back

		String status(long now) {
			if (deleted >= 0)
				return now - deleted < STACK_TRANSITION_MILLIS ? "DELETE_IN_PROGRESS" : null;
			// Status here depends only on elapsed time, with a fixed three-second step, unlike
			// CloudFormation, where each transition waits for the stack's resources.
			if (now - created < STACK_TRANSITION_MILLIS) return "CREATE_IN_PROGRESS";
			if (failure.isEmpty()) return "CREATE_COMPLETE";
			return now - created < 2 * STACK_TRANSITION_MILLIS ? "ROLLBACK_IN_PROGRESS" : "ROLLBACK_COMPLETE";
		}
	}

	static class Req {
		String method, host, path, rawQuery = "";
		Map<String, String> headers = new HashMap<>(), params = new HashMap<>();
		byte[] body = new byte[0];
	}

	static class Resp {
		int status = 200;
		Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];
		long contentLength = -1; // HEAD: the object's length, body not sent

		Resp xml(int s, String x) {
			status = s;
			headers.put("Content-Type", "text/xml");
			body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + x).getBytes(StandardCharsets.UTF_8);
			return this;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		data = new File(args[1]);
		data.mkdirs();
		if (args.length > 2)
			for (String k : args[2].split(","))
				if (!k.isBlank()) keyPairs.add(k.trim());

		SSLContext ssl = makeTls();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("AwsStandIn listening on 127.0.0.1:" + server.getLocalPort() + " data " + data.getAbsolutePath());
		System.out.flush();
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s, ssl)).start();
		}
	}

	static SSLContext makeTls() throws Exception {
		Path dir = Files.createTempDirectory("aws-standin");
		File ks = dir.resolve("standin.p12").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=aws-standin", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) throw new IOException("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) { store.load(in, "standin".toCharArray()); }
		ks.delete();
		dir.toFile().delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "standin".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** One proxy connection: CONNECT host:443, then TLS, then HTTP/1.1 requests for that host. */
	static void serve(Socket plain, SSLContext ssl) {
		try (Socket raw = plain) {
			InputStream in = new BufferedInputStream(raw.getInputStream());
			String connect = line(in);
			for (String h = connect; h != null && !h.isEmpty(); h = line(in)) { }
			if (connect == null || !connect.startsWith("CONNECT ")) return;
			String host = connect.split(" ")[1].replaceFirst(":\\d+$", "");
			raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			raw.getOutputStream().flush();
			SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(raw, in, true);
			tls.setUseClientMode(false);
			InputStream tin = new BufferedInputStream(tls.getInputStream());
			OutputStream tout = new BufferedOutputStream(tls.getOutputStream());
			Req q;
			while ((q = read(tin, tout, host)) != null) {
				Resp r;
				try {
					r = dispatch(q);
				} catch (Exception e) {
					e.printStackTrace();
					r = new Resp().xml(500, "<Error><Code>InternalError</Code><Message>" + esc(String.valueOf(e)) + "</Message></Error>");
				}
				System.out.println(LocalTime.now() + " " + q.method + " " + host + q.path + (q.rawQuery.isEmpty() ? "" : "?" + q.rawQuery)
						+ (q.params.containsKey("Action") ? " " + q.params.get("Action") : "") + " -> " + r.status);
				write(tout, q, r);
			}
		} catch (IOException e) {
			// client went away; a body that did not arrive whole is dropped with its request
		}
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r') b.write(c);
		if (c == -1 && b.size() == 0) return null;
		return b.toString(StandardCharsets.UTF_8);
	}

	static Req read(InputStream in, OutputStream out, String host) throws IOException {
		String first = line(in);
		if (first == null || first.isEmpty()) return null;
		Req q = new Req();
		String[] parts = first.split(" ");
		q.method = parts[0];
		q.host = host;
		String target = parts[1];
		int qm = target.indexOf('?');
		q.path = qm < 0 ? target : target.substring(0, qm);
		if (qm >= 0) q.rawQuery = target.substring(qm + 1);
		for (String h; (h = line(in)) != null && !h.isEmpty();) {
			int c = h.indexOf(':');
			q.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
		}
		if ("100-continue".equalsIgnoreCase(q.headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
		int length = Integer.parseInt(q.headers.getOrDefault("content-length", "0"));
		q.body = in.readNBytes(length);
		if (q.body.length < length) throw new EOFException("body cut short");
		parseForm(q.rawQuery, q.params);
		if (q.headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded"))
			parseForm(new String(q.body, StandardCharsets.UTF_8), q.params);
		return q;
	}

	static void parseForm(String s, Map<String, String> into) {
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int e = kv.indexOf('=');
			into.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
		}
	}

	static void write(OutputStream out, Req q, Resp r) throws IOException {
		StringBuilder h = new StringBuilder("HTTP/1.1 " + r.status + " " + (r.status < 300 ? "OK" : "Error") + "\r\n");
		r.headers.putIfAbsent("x-amz-request-id", Long.toHexString(System.nanoTime()));
		r.headers.put("Date", httpDate(System.currentTimeMillis()));
		r.headers.put("Content-Length", Long.toString(r.contentLength >= 0 ? r.contentLength : r.body.length));
		for (Map.Entry<String, String> e : r.headers.entrySet())
			h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		if (!q.method.equals("HEAD")) out.write(r.body);
		out.flush();
	}

	static Resp dispatch(Req q) throws Exception {
		String h = q.host;
		if (h.equals("s3.amazonaws.com") || h.startsWith("s3.") || h.contains(".s3.") || h.contains(".s3-")) {
			String bucket, key;
			String path = dec(q.path);
			if (h.startsWith("s3.") || h.startsWith("s3-")) { // path style
				String p = path.substring(1);
				int sl = p.indexOf('/');
				bucket = sl < 0 ? p : p.substring(0, sl);
				key = sl < 0 ? "" : p.substring(sl + 1);
			} else {
				bucket = h.substring(0, h.indexOf(".s3"));
				key = path.substring(1);
			}
			return s3(q, bucket, key);
		}
		String[] labels = h.split("\\.");
		String service = labels[0], region = labels.length > 2 ? labels[1] : "us-east-1";
		String action = q.params.getOrDefault("Action", "");
		synchronized (stacks) {
			switch (service) {
			case "ec2": return ec2(q, region, action);
			case "cloudformation": return cloudFormation(q, region, action);
			case "autoscaling": return autoScaling(region, action);
			default: return new Resp().xml(400, "<Error><Code>UnknownHost</Code><Message>" + esc(h) + "</Message></Error>");
			}
		}
	}

	// ---------------------------------------------------------------- S3

	static Resp s3Error(int status, String code, String message) {
		return new Resp().xml(status, "<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message></Error>");
	}

	static Resp s3(Req q, String bucket, String key) throws Exception {
		File b = new File(data, bucket);
		Map<String, String> p = q.params;
		if (key.isEmpty()) {
			if (q.method.equals("PUT")) {
				b.mkdirs();
				Resp r = new Resp();
				r.headers.put("Location", "/" + bucket);
				return r;
			}
			if (!b.isDirectory()) return s3Error(404, "NoSuchBucket", "The specified bucket does not exist");
			if (q.method.equals("HEAD")) {
				Resp r = new Resp();
				// The region is fixed whatever region the bucket was made for, unlike S3, which
				// reports the bucket's own region.
				r.headers.put("x-amz-bucket-region", "us-east-1");
				return r;
			}
			if (p.containsKey("uploads")) return listUploads(bucket);
			return listObjects(b, p);
		}
		if (!b.isDirectory()) return s3Error(404, "NoSuchBucket", "The specified bucket does not exist");
		File f = new File(b, key);
		if (q.method.equals("POST") && p.containsKey("uploads")) {
			Upload u = new Upload();
			u.bucket = bucket;
			u.key = key;
			String id = UUID.randomUUID().toString().replace("-", "");
			uploads.put(id, u);
			return new Resp().xml(200, "<InitiateMultipartUploadResult><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key)
					+ "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
		}
		if (p.containsKey("uploadId")) {
			Upload u = uploads.get(p.get("uploadId"));
			if (u == null || !u.bucket.equals(bucket) || !u.key.equals(key))
				return s3Error(404, "NoSuchUpload", "The specified upload does not exist");
			switch (q.method) {
			case "PUT": {
				// Parts are kept at any size, unlike S3, which rejects completion with
				// EntityTooSmall when a part other than the last is under 5 MB.
				synchronized (u) { u.parts.put(Integer.parseInt(p.get("partNumber")), q.body); }
				Resp r = new Resp();
				r.headers.put("ETag", "\"" + md5(q.body) + "\"");
				return r;
			}
			case "GET": return listParts(p.get("uploadId"), u);
			case "DELETE": {
				uploads.remove(p.get("uploadId"));
				Resp r = new Resp();
				r.status = 204;
				return r;
			}
			default: { // POST: complete
				f.getParentFile().mkdirs();
				File tmp = new File(b, ".upload-" + p.get("uploadId"));
				synchronized (u) {
					try (OutputStream out = new FileOutputStream(tmp)) {
						// Every stored part is joined in part-number order and the part list in
						// the request body is ignored, unlike S3, which uses only the listed parts
						// and checks their ETags.
						for (byte[] part : u.parts.values()) out.write(part);
					}
				}
				Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				uploads.remove(p.get("uploadId"));
				// The ETag is the MD5 of the whole object, unlike S3, where a multipart object's
				// ETag is built from the part digests and ends in "-" and the part count.
				return new Resp().xml(200, "<CompleteMultipartUploadResult><Location>/" + esc(bucket + "/" + key) + "</Location><Bucket>"
						+ esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key><ETag>\"" + etag(f) + "\"</ETag></CompleteMultipartUploadResult>");
			}
			}
		}
		if (q.method.equals("PUT")) {
			f.getParentFile().mkdirs();
			File tmp = new File(b, ".put-" + UUID.randomUUID());
			Files.write(tmp.toPath(), q.body);
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Resp r = new Resp();
			r.headers.put("ETag", "\"" + etag(f) + "\"");
			return r;
		}
		// A key ending in "/" always gives NoSuchKey, unlike S3, which can store and return such
		// objects.
		if (key.endsWith("/") || !f.isFile()) return s3Error(404, "NoSuchKey", "The specified key does not exist.");
		return getObject(q, f);
	}

	static Resp getObject(Req q, File f) throws Exception {
		String etag = etag(f);
		long modified = f.lastModified() / 1000 * 1000, length = f.length();
		String match = q.headers.get("if-match"), unmodified = q.headers.get("if-unmodified-since");
		// Only If-Match and If-Unmodified-Since are checked; If-None-Match and If-Modified-Since
		// are ignored, unlike S3, which answers them with 304.
		if ((match != null && !match.replace("\"", "").equals(etag))
				|| (unmodified != null && modified > ZonedDateTime.parse(unmodified, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()))
			return s3Error(412, "PreconditionFailed", "At least one of the pre-conditions you specified did not hold");
		Resp r = new Resp();
		r.headers.put("ETag", "\"" + etag + "\"");
		r.headers.put("Last-Modified", httpDate(modified));
		r.headers.put("Accept-Ranges", "bytes");
		r.headers.put("Content-Type", "application/octet-stream");
		long from = 0, to = length - 1;
		String range = q.headers.get("range");
		if (range != null && range.startsWith("bytes=")) {
			String[] fromTo = range.substring(6).split("-", 2);
			// A suffix range such as bytes=-500 leaves fromTo[0] empty, so parseLong throws and
			// serve answers 500, unlike S3, which serves the last 500 bytes.
			from = Long.parseLong(fromTo[0]);
			if (!fromTo[1].isEmpty()) to = Math.min(to, Long.parseLong(fromTo[1]));
			if (from >= length) return s3Error(416, "InvalidRange", "The requested range is not satisfiable");
			r.status = 206;
			r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		if (q.method.equals("HEAD")) {
			r.contentLength = to - from + 1;
			return r;
		}
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			r.body = new byte[(int) (to - from + 1)];
			raf.seek(from);
			raf.readFully(r.body);
		}
		return r;
	}

	static Resp listObjects(File b, Map<String, String> p) throws IOException {
		String prefix = p.getOrDefault("prefix", ""), delimiter = p.getOrDefault("delimiter", ""), marker = p.getOrDefault("marker", "");
		// The list-type parameter is never read, so a ListObjectsV2 request gets this version-1
		// answer without continuation tokens, unlike S3.
		int max = Integer.parseInt(p.getOrDefault("max-keys", "1000"));
		boolean url = "url".equals(p.get("encoding-type"));
		List<String> keys = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(b.toPath())) {
			walk.filter(Files::isRegularFile).forEach(x -> keys.add(b.toPath().relativize(x).toString().replace(File.separatorChar, '/')));
		}
		Collections.sort(keys);
		StringBuilder contents = new StringBuilder(), common = new StringBuilder();
		String last = null, lastPrefix = null;
		int count = 0;
		boolean truncated = false;
		for (String k : keys) {
			if (!k.startsWith(prefix) || k.compareTo(marker) <= 0 || k.startsWith(".upload-") || k.startsWith(".put-")) continue;
			int d = delimiter.isEmpty() ? -1 : k.indexOf(delimiter, prefix.length());
			String entry = d < 0 ? k : k.substring(0, d + delimiter.length());
			if (entry.equals(lastPrefix) || (d >= 0 && entry.compareTo(marker) <= 0)) continue;
			if (count == max) { truncated = true; break; }
			count++;
			last = entry;
			if (d >= 0) {
				lastPrefix = entry;
				common.append("<CommonPrefixes><Prefix>").append(enc(entry, url)).append("</Prefix></CommonPrefixes>");
			} else {
				File f = new File(b, k);
				contents.append("<Contents><Key>").append(enc(k, url)).append("</Key><LastModified>").append(isoDate(f.lastModified()))
						.append("</LastModified><ETag>&quot;").append(etag(f)).append("&quot;</ETag><Size>").append(f.length())
						.append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
			}
		}
		return new Resp().xml(200, "<ListBucketResult><Name>" + esc(b.getName()) + "</Name><Prefix>" + enc(prefix, url) + "</Prefix><Marker>"
				+ enc(marker, url) + "</Marker><MaxKeys>" + max + "</MaxKeys>" + (delimiter.isEmpty() ? "" : "<Delimiter>" + enc(delimiter, url) + "</Delimiter>")
				+ (url ? "<EncodingType>url</EncodingType>" : "") + "<IsTruncated>" + truncated + "</IsTruncated>"
				+ (truncated && !delimiter.isEmpty() ? "<NextMarker>" + enc(last, url) + "</NextMarker>" : "") + contents + common + "</ListBucketResult>");
	}

	static Resp listParts(String id, Upload u) {
		StringBuilder parts = new StringBuilder();
		synchronized (u) {
			for (Map.Entry<Integer, byte[]> e : u.parts.entrySet())
				parts.append("<Part><PartNumber>").append(e.getKey()).append("</PartNumber><LastModified>").append(isoDate(u.initiated))
						.append("</LastModified><ETag>&quot;").append(md5(e.getValue())).append("&quot;</ETag><Size>").append(e.getValue().length).append("</Size></Part>");
		}
		return new Resp().xml(200, "<ListPartsResult><Bucket>" + esc(u.bucket) + "</Bucket><Key>" + esc(u.key) + "</Key><UploadId>" + id
				+ "</UploadId><PartNumberMarker>0</PartNumberMarker><MaxParts>10000</MaxParts><IsTruncated>false</IsTruncated>" + parts + "</ListPartsResult>");
	}

	static Resp listUploads(String bucket) {
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, Upload> e : uploads.entrySet())
			if (e.getValue().bucket.equals(bucket))
				list.append("<Upload><Key>").append(esc(e.getValue().key)).append("</Key><UploadId>").append(e.getKey())
						.append("</UploadId><Initiated>").append(isoDate(e.getValue().initiated)).append("</Initiated></Upload>");
		return new Resp().xml(200, "<ListMultipartUploadsResult><Bucket>" + esc(bucket) + "</Bucket><MaxUploads>1000</MaxUploads><IsTruncated>false</IsTruncated>"
				+ list + "</ListMultipartUploadsResult>");
	}

	static String etag(File f) throws IOException {
		String stamp = f.length() + ":" + f.lastModified();
		String[] cached = etags.get(f.getPath());
		if (cached != null && cached[0].equals(stamp)) return cached[1];
		MessageDigest md = md5();
		try (InputStream in = new FileInputStream(f)) {
			byte[] buf = new byte[1 << 16];
			for (int n; (n = in.read(buf)) > 0;) md.update(buf, 0, n);
		}
		String e = hex(md.digest());
		etags.put(f.getPath(), new String[] { stamp, e });
		return e;
	}

	static MessageDigest md5() {
		try { return MessageDigest.getInstance("MD5"); } catch (Exception e) { throw new IllegalStateException(e); }
	}

	static String md5(byte[] b) { return hex(md5().digest(b)); }

	static String hex(byte[] d) {
		StringBuilder s = new StringBuilder();
		for (byte x : d) s.append(String.format("%02x", x));
		return s.toString();
	}

	// ---------------------------------------------------------------- EC2, CloudFormation, Auto Scaling

	static Resp ec2(Req q, String region, String action) {
		String ns = " xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"";
		StringBuilder items = new StringBuilder();
		switch (action) {
		case "DescribeKeyPairs":
			for (String k : keyPairs)
				items.append("<item><keyName>").append(esc(k)).append("</keyName><keyFingerprint>00:00</keyFingerprint></item>");
			return new Resp().xml(200, "<DescribeKeyPairsResponse" + ns + "><requestId>1</requestId><keySet>" + items + "</keySet></DescribeKeyPairsResponse>");
		case "DescribeAvailabilityZones":
			// Every region reports the same three zones, suffixes a, b and c, unlike EC2.
			for (String z : new String[] { "a", "b", "c" })
				items.append("<item><zoneName>").append(region).append(z).append("</zoneName><zoneState>available</zoneState><regionName>")
						.append(region).append("</regionName></item>");
			return new Resp().xml(200, "<DescribeAvailabilityZonesResponse" + ns + "><requestId>1</requestId><availabilityZoneInfo>" + items
					+ "</availabilityZoneInfo></DescribeAvailabilityZonesResponse>");
		case "DescribeInstances":
			long now = System.currentTimeMillis();
			// Only instances named by InstanceId.N parameters are described, so a request without
			// IDs gets an empty set, unlike EC2, which then lists all instances.
			for (int i = 1; q.params.containsKey("InstanceId." + i); i++) {
				String id = q.params.get("InstanceId." + i);
				String[] found = null;
				for (Stack s : stacks)
					if (s.region.equals(region) && "CREATE_COMPLETE".equals(s.status(now)))
						for (String[] in : s.instances)
							if (in[0].equals(id)) found = in;
				if (found == null)
					return new Resp().xml(400, "<Response><Errors><Error><Code>InvalidInstanceID.NotFound</Code><Message>The instance ID '" + esc(id)
							+ "' does not exist</Message></Error></Errors><RequestID>1</RequestID></Response>");
				items.append("<item><instanceId>").append(found[0]).append("</instanceId><instanceState><code>16</code><name>running</name></instanceState><ipAddress>")
						.append(found[2]).append("</ipAddress></item>");
			}
			return new Resp().xml(200, "<DescribeInstancesResponse" + ns + "><requestId>1</requestId><reservationSet><item><reservationId>r-1</reservationId><instancesSet>"
					+ items + "</instancesSet></item></reservationSet></DescribeInstancesResponse>");
		default:
			return new Resp().xml(400, "<Response><Errors><Error><Code>InvalidAction</Code><Message>" + esc(action) + "</Message></Error></Errors></Response>");
		}
	}

	static Resp queryError(String code, String message) {
		return new Resp().xml(400, "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + esc(message)
				+ "</Message></Error><RequestId>1</RequestId></ErrorResponse>");
	}

	static Stack liveStack(String region, String name, long now) {
		for (Stack s : stacks)
			if (s.region.equals(region) && (s.name.equals(name) || s.id.equals(name)) && s.status(now) != null) return s;
		return null;
	}

	static Resp cloudFormation(Req q, String region, String action) {
		String ns = " xmlns=\"http://cloudformation.amazonaws.com/doc/2010-05-15/\"";
		Map<String, String> p = q.params;
		long now = System.currentTimeMillis();
		String name = p.get("StackName");
		switch (action) {
		case "CreateStack": {
			if (name == null || name.isEmpty()) return queryError("ValidationError", "StackName must not be empty");
			if (liveStack(region, name, now) != null) return queryError("AlreadyExistsException", "Stack [" + name + "] already exists");
			Map<String, String> params = new HashMap<>();
			for (int i = 1; p.containsKey("Parameters.member." + i + ".ParameterKey"); i++)
				params.put(p.get("Parameters.member." + i + ".ParameterKey"), p.get("Parameters.member." + i + ".ParameterValue"));
			int storage, processing;
			try {
				storage = Integer.parseInt(params.getOrDefault("StorageNodeCount", "0")) + 1;
				processing = Integer.parseInt(params.getOrDefault("ProcessingNodeCount", "0"));
			} catch (NumberFormatException e) {
				return queryError("ValidationError", "Parameter values StorageNodeCount and ProcessingNodeCount must be numbers");
			}
			Stack s = new Stack();
			s.parameters = params;
			s.region = region;
			s.name = name;
			s.id = "arn:aws:cloudformation:" + region + ":000000000000:stack/" + name + "/" + UUID.randomUUID();
			if (storage + processing > INSTANCE_LIMIT)
				s.failure = "You have requested more instances (" + (storage + processing) + ") than your current instance limit of "
						+ INSTANCE_LIMIT + " allows";
			String suffix = Long.toHexString(now).toUpperCase(Locale.ROOT);
			for (int i = 0; i < storage + processing; i++) {
				int n = ++instanceCounter;
				s.instances.add(new String[] { String.format("i-%017x", n), name + (i < storage ? "-StorageNodes-" : "-ProcessingNodes-") + suffix,
						"127.0." + (n / 254) % 256 + "." + (n % 254 + 1) });
			}
			stacks.add(s);
			return new Resp().xml(200, "<CreateStackResponse" + ns + "><CreateStackResult><StackId>" + esc(s.id)
					+ "</StackId></CreateStackResult><ResponseMetadata><RequestId>1</RequestId></ResponseMetadata></CreateStackResponse>");
		}
		case "DescribeStacks": {
			StringBuilder members = new StringBuilder();
			// A deleted stack is unknown here once its status is null, unlike CloudFormation,
			// which still describes it by stack ID as DELETE_COMPLETE.
			if (name != null && liveStack(region, name, now) == null)
				return queryError("ValidationError", "Stack with id " + name + " does not exist");
			for (Stack s : stacks) {
				String status = s.status(now);
				if (!s.region.equals(region) || status == null || (name != null && s != liveStack(region, name, now))) continue;
				members.append("<member><StackName>").append(esc(s.name)).append("</StackName><StackId>").append(esc(s.id))
						.append("</StackId><CreationTime>").append(isoDate(s.created)).append("</CreationTime><StackStatus>").append(status)
						.append("</StackStatus><StackStatusReason>").append(status.startsWith("ROLLBACK") ? esc(s.failure) : "").append("</StackStatusReason><Parameters>");
				for (Map.Entry<String, String> e : s.parameters.entrySet())
					members.append("<member><ParameterKey>").append(esc(e.getKey())).append("</ParameterKey><ParameterValue>")
							.append(esc(e.getValue())).append("</ParameterValue></member>");
				members.append("</Parameters></member>");
			}
			return new Resp().xml(200, "<DescribeStacksResponse" + ns + "><DescribeStacksResult><Stacks>" + members
					+ "</Stacks></DescribeStacksResult><ResponseMetadata><RequestId>1</RequestId></ResponseMetadata></DescribeStacksResponse>");
		}
		case "DeleteStack": {
			Stack s = liveStack(region, name, now);
			if (s != null && s.deleted < 0) s.deleted = now;
			return new Resp().xml(200, "<DeleteStackResponse" + ns + "><ResponseMetadata><RequestId>1</RequestId></ResponseMetadata></DeleteStackResponse>");
		}
		default:
			return queryError("InvalidAction", action);
		}
	}

	static Resp autoScaling(String region, String action) {
		if (!action.equals("DescribeAutoScalingInstances")) return queryError("InvalidAction", action);
		long now = System.currentTimeMillis();
		StringBuilder members = new StringBuilder();
		// Any InstanceIds parameter is ignored: every instance of each complete stack in the
		// region is listed, all in zone "a", unlike Auto Scaling, which filters by the IDs given.
		for (Stack s : stacks)
			if (s.region.equals(region) && "CREATE_COMPLETE".equals(s.status(now)))
				for (String[] in : s.instances)
					members.append("<member><InstanceId>").append(in[0]).append("</InstanceId><AutoScalingGroupName>").append(esc(in[1]))
							.append("</AutoScalingGroupName><AvailabilityZone>").append(region).append("a</AvailabilityZone>")
							.append("<LifecycleState>InService</LifecycleState><HealthStatus>HEALTHY</HealthStatus></member>");
		return new Resp().xml(200, "<DescribeAutoScalingInstancesResponse xmlns=\"http://autoscaling.amazonaws.com/doc/2011-01-01/\"><DescribeAutoScalingInstancesResult><AutoScalingInstances>"
				+ members + "</AutoScalingInstances></DescribeAutoScalingInstancesResult><ResponseMetadata><RequestId>1</RequestId></ResponseMetadata></DescribeAutoScalingInstancesResponse>");
	}

	// ---------------------------------------------------------------- helpers

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s, boolean url) {
		return url ? URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20") : esc(s);
	}

	static String dec(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	static String httpDate(long millis) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
	}

	static String isoDate(long millis) {
		return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis / 1000 * 1000)).replace("Z", ".000Z");
	}
}
