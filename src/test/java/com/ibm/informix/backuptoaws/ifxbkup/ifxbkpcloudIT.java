/*
 * Drives the packaged command-line jar end to end as a child process against a local S3-compatible
 * stub that is started once for the whole class, and checks exit codes, stdout and stored objects.
 * startStub picks a free port, launches the stub script, waits until it answers and writes a
 * credentials file under the shared temp folder. Every test then calls run, which starts the jar
 * in that folder, with env() pointing INFORMIXDIR at the folder and the S3 endpoint at the stub.
 * The folder and the stub are shared, so each test uses its own device names and state left by one
 * test cannot change another's result.
 */
package com.ibm.informix.backuptoaws.ifxbkup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs target/ifxbkpcloud.jar as its users do, against the S3 stand-in of stubs/s3mock.sh.
 */
class ifxbkpcloudIT
{
	/**
	 * Exit status of the jar and everything it wrote to stdout, decoded as UTF-8; stderr is not
	 * captured.
	 */
	record Result(int code, String out) {}

	/**
	 * Static so one folder serves every test; it is both the jar's working directory and the
	 * INFORMIXDIR root, so relative file arguments and etc/ifxbkpcloud.credentials resolve inside
	 * it.
	 */
	@TempDir
	static Path work;
	static Process stub;
	/**
	 * Base URL of the stub; set by startStub and read by env() and fillFirstListingPage, so
	 * startStub must run first.
	 */
	static String endpoint;

	@BeforeAll
	static void startStub() throws Exception
	{
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed before the stub starts
		// so the stub can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		endpoint = "http://127.0.0.1:" + port;
		// Stub output goes to target/s3mock.log, the file named in the start-up failure message.
		stub = new ProcessBuilder("bash", "stubs/s3mock.sh", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/s3mock.log")).start();
		// Polls every 500 ms until a plain GET to the endpoint succeeds, giving up after about two
		// minutes (i reaching 240) or as soon as the stub process has exited.
		for (int i = 0; ; i++) {
			try {
				new URL(endpoint).openStream().close();
				break;
			}
			catch (IOException e) {
				assertTrue(i < 240 && stub.isAlive(), "S3 stand-in did not start, see target/s3mock.log");
				Thread.sleep(500);
			}
		}
		Files.createDirectories(work.resolve("etc"));
		// Two key=value lines that the jar accepts; startErrorsExitWithMinusOne shows that a file
		// without them is refused.
		Files.writeString(work.resolve("etc/ifxbkpcloud.credentials"), "accessKey=test\nsecretKey=test\n");
	}

	@AfterAll
	static void stopStub()
	{
		stub.destroy();
	}

	static Map<String, String> env()
	{
		// Builds a new map on each call, so tests may remove or override entries without affecting
		// later runs.
		Map<String, String> env = new HashMap<>();
		env.put("INFORMIXDIR", work.toString());
		env.put("AWS_ENDPOINT_URL_S3", endpoint);
		// Keeps the SDK's deprecation notice out of the output that the tests search.
		env.put("AWS_JAVA_V1_DISABLE_DEPRECATION_ANNOUNCEMENT", "true");
		return env;
	}

	static Result run(String... args) throws Exception
	{
		return run(env(), args);
	}

	/** Runs the jar in the work folder with exactly the given environment. */
	static Result run(Map<String, String> env, String... args) throws Exception
	{
		// Three fixed slots hold the java binary, -jar and the jar path, followed by the arguments
		// in order.
		String[] command = new String[args.length + 3];
		// Uses an absolute path from java.home because the cleared environment has no PATH to find
		// java on.
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-jar";
		command[2] = new File("target/ifxbkpcloud.jar").getAbsolutePath();
		System.arraycopy(args, 0, command, 3, args.length);
		// stderr goes straight to the test console, so Result.out holds stdout only.
		ProcessBuilder builder = new ProcessBuilder(command).directory(work.toFile())
				.redirectError(ProcessBuilder.Redirect.INHERIT);
		// Clearing first means a variable missing from env is truly unset for the jar, as the
		// INFORMIXDIR test needs.
		builder.environment().clear();
		builder.environment().putAll(env);
		Process process = builder.start();
		// Reads stdout to its end before waitFor so that a full pipe buffer cannot block the
		// child.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(process.waitFor(), out);
	}

	/** A backup file whose header holds the banner and the date that BACKUP_FILE renames by. */
	static void backupFile(String name, String date) throws IOException
	{
		// The zero-padded 1000 bytes give the size 1000 that the listing assertions expect.
		byte[] data = new byte[1000];
		byte[] header = ("IBM Informix Dynamic Server Version 11.70.FC5 " + date).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(header, 0, data, 0, header.length);
		Files.write(work.resolve(name), data);
	}

	/** Fills the first page of the device's listing with 1000 keys that sort before the others. */
	static void fillFirstListingPage(String device) throws Exception
	{
		// HTTP/1.1 is forced so the client does not try its default HTTP/2 upgrade on the stub.
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		// Keys a1000 to a1999 are sent as path-style PUTs; they start with 'a', so they sort ahead
		// of the keys under test and fill a 1000-key listing page, which makes the jar's key
		// lookup read a second page. Response codes are not checked.
		for (int i = 1000; i < 2000; i++)
			client.send(HttpRequest.newBuilder(URI.create(endpoint + "/" + device + "/a" + i))
					.PUT(HttpRequest.BodyPublishers.ofString("x")).build(), HttpResponse.BodyHandlers.discarding());
	}

	static void assertFailed(Result result, String message)
	{
		// A process exit of -1 reads back as 255; the output serves as the assertion message to
		// ease diagnosis.
		assertEquals(255, result.code(), result.out());
		assertTrue(result.out().contains(message), result.out());
	}

	@Test
	void devicesAreCreatedListedAndDeleted() throws Exception
	{
		assertEquals(0, run("CREATE_DEVICE", "amazon", "dev-bare").code());
		assertEquals(0, run("CREATE_DEVICE", "amazon", "https://dev-url.s3.amazonaws.com").code());
		for (String region : new String[] {"US_Standard", "US_West", "EU_Ireland", "AP_Singapore"})
			assertEquals(0, run("CREATE_DEVICE", "amazon", "dev-" + region.toLowerCase().replace('_', '-'), region).code());
		// An unknown region fails before any device is made, so it must not show up in the
		// listing.
		assertFailed(run("CREATE_DEVICE", "amazon", "dev-mars", "Mars"), "Invalid region Mars");

		String list = run("LIST_DEVICES", "amazon").out();
		for (String device : new String[] {"dev-bare", "dev-url", "dev-us-standard", "dev-us-west", "dev-eu-ireland", "dev-ap-singapore"})
			assertTrue(list.contains("\t" + device), list);
		assertFalse(list.contains("dev-mars"), list);

		assertEquals(0, run("DELETE_DEVICE", "amazon", "dev-bare").code());
		assertFalse(run("LIST_DEVICES", "amazon").out().contains("dev-bare"));
	}

	@Test
	void backupIsListedAndRestoredByteForByte() throws Exception
	{
		// Over 16 MB, so the upload and the download go in parts.
		byte[] data = new byte[17 * 1024 * 1024];
		// The fixed seed makes the data repeat between runs, while still varied enough that a
		// misplaced part would show up in the byte comparison.
		new Random(1).nextBytes(data);
		Files.write(work.resolve("big_L0"), data);
		run("CREATE_DEVICE", "amazon", "bkp-big");

		Result backup = run("BACKUP_FILE", "amazon", "bkp-big", "big_L0");
		assertEquals(0, backup.code(), backup.out());
		assertTrue(backup.out().contains("Upload Completed"), backup.out());
		// Each listing row reads tab, key, two tabs, then the size in bytes.
		assertTrue(run("LIST_FILES", "amazon", "bkp-big").out().contains("\tbig_L0\t\t" + data.length));

		Files.createDirectories(work.resolve("restored"));
		// The key is the last part of the path, big_L0, while the bytes land under restored/.
		Result restore = run("RESTORE_FILE", "amazon", "bkp-big", "restored/big_L0");
		assertEquals(0, restore.code(), restore.out());
		assertArrayEquals(data, Files.readAllBytes(work.resolve("restored/big_L0")));
	}

	@Test
	void backupOverExistingKeyRenamesItByItsHeaderDate() throws Exception
	{
		run("CREATE_DEVICE", "amazon", "bkp-again");
		// Pushes the existing keys past the first listing page, so the rename must find them
		// beyond it.
		fillFirstListingPage("bkp-again");
		backupFile("host_L0", "Tue Mar 05 14:22:31 2013");
		backupFile("host", "Wed Mar 06 08:00:00 2013");
		// In the second round each key is already present, so the stored object is renamed by the
		// date in its own header before the new upload. This gives <name>_yyyyMMdd_HHmmss, with
		// any _L0 kept as the last part.
		for (int i = 0; i < 2; i++) {
			assertEquals(0, run("BACKUP_FILE", "amazon", "bkp-again", "host_L0").code());
			assertEquals(0, run("BACKUP_FILE", "amazon", "bkp-again", "host").code());
		}

		String list = run("LIST_FILES", "amazon", "bkp-again").out();
		for (String key : new String[] {"host_L0", "host_20130305_142231_L0", "host", "host_20130306_080000"})
			assertTrue(list.contains("\t" + key + "\t\t1000"), list);
	}

	@Test
	void backupOfLogicalLogRenamesOnlyTheLaterLogs() throws Exception
	{
		run("CREATE_DEVICE", "amazon", "bkp-logs");
		fillFirstListingPage("bkp-logs");
		// Logs 3 and 7 go up first; backing up 5 renames only stored logs numbered above it, so 7
		// gains its date suffix while 3 keeps its key.
		backupFile("db_Log0000000003", "Thu Mar 07 10:00:00 2013");
		backupFile("db_Log0000000007", "Thu Mar 07 12:00:00 2013");
		backupFile("db_Log0000000005", "Thu Mar 07 11:00:00 2013");
		run("BACKUP_FILE", "amazon", "bkp-logs", "db_Log0000000003");
		run("BACKUP_FILE", "amazon", "bkp-logs", "db_Log0000000007");
		assertEquals(0, run("BACKUP_FILE", "amazon", "bkp-logs", "db_Log0000000005").code());

		String list = run("LIST_FILES", "amazon", "bkp-logs").out();
		assertTrue(list.contains("\tdb_Log0000000003\t\t"), list);
		assertTrue(list.contains("\tdb_Log0000000005\t\t"), list);
		assertTrue(list.contains("\tdb_Log0000000007_20130307_120000\t\t"), list);
		assertFalse(list.contains("\tdb_Log0000000007\t\t"), list);
	}

	@Test
	void backupRefusesMissingOrEmptyFile() throws Exception
	{
		run("CREATE_DEVICE", "amazon", "bkp-none");
		Files.createFile(work.resolve("empty_L0"));
		// A missing file and a zero-byte file both fail with the same message.
		assertFailed(run("BACKUP_FILE", "amazon", "bkp-none", "missing_L0"), "does not exist or is empty");
		assertFailed(run("BACKUP_FILE", "amazon", "bkp-none", "empty_L0"), "does not exist or is empty");
	}

	@Test
	void restoreOfMissingLogicalLogGivesTheLogicalRestoreHint() throws Exception
	{
		run("CREATE_DEVICE", "amazon", "rst-logs");
		// No such key exists, so the restore fails; for a log file name the output adds the hint
		// about restoring past the last log.
		Result result = run("RESTORE_FILE", "amazon", "rst-logs", "db_Log0000000009");
		assertFailed(result, "Error.");
		assertTrue(result.out().contains("past the last logical-log to be restored"), result.out());
	}

	@Test
	void filesAreDeletedAndRenamedToAnotherDevice() throws Exception
	{
		run("CREATE_DEVICE", "amazon", "files-one");
		run("CREATE_DEVICE", "amazon", "files-two");
		backupFile("first", "Fri Mar 08 09:00:00 2013");
		backupFile("second", "Fri Mar 08 10:00:00 2013");
		run("BACKUP_FILE", "amazon", "files-one", "first");
		run("BACKUP_FILE", "amazon", "files-one", "second");

		assertEquals(0, run("DELETE_FILE", "amazon", "files-one", "first").code());
		// The target device is given by URL and the new key by name; afterwards files-one has no
		// rows, so its listing holds no tab.
		assertEquals(0, run("RENAME_FILE", "amazon", "files-one", "second", "https://files-two.s3.amazonaws.com", "moved").code());

		assertFalse(run("LIST_FILES", "amazon", "files-one").out().contains("\t"));
		assertTrue(run("LIST_FILES", "amazon", "files-two").out().contains("\tmoved\t\t1000"));
	}

	@Test
	void invalidDeviceUrlsAreRefused() throws Exception
	{
		// Both a host outside s3.amazonaws.com and a dotted name that is not such a host are
		// refused.
		assertFailed(run("LIST_FILES", "amazon", "https://dev-bare.example.com"), "Invalid device URL");
		assertFailed(run("CREATE_DEVICE", "amazon", "one.two.three"), "Invalid device URL");
	}

	@Test
	void startErrorsExitWithMinusOne() throws Exception
	{
		Map<String, String> env = env();
		env.remove("INFORMIXDIR");
		// Each start-up failure exits with 255 and names its cause: missing INFORMIXDIR, an
		// unknown provider, no credentials file, or a file without the expected keys.
		assertFailed(run(env, "LIST_DEVICES", "amazon"), "INFORMIXDIR is not set");
		assertFailed(run("LIST_DEVICES", "google"), "Provider 'google' is not supported");

		env = env();
		env.put("INFORMIXDIR", work.resolve("nowhere").toString());
		assertFailed(run(env, "LIST_DEVICES", "amazon"), "Cannot open credentials file");
		Files.createDirectories(work.resolve("bad/etc"));
		Files.writeString(work.resolve("bad/etc/ifxbkpcloud.credentials"), "user=test\n");
		env.put("INFORMIXDIR", work.resolve("bad").toString());
		assertFailed(run(env, "LIST_DEVICES", "amazon"), "Incorrect credentials file");

		// With too few arguments only the usage line of the given command is printed; RASHELP=1
		// prints the full usage, including BACKUP_FILE.
		Result usage = run("LIST_DEVICES");
		assertFailed(usage, "LIST_DEVICES   <provider>");
		assertFalse(usage.out().contains("BACKUP_FILE"), usage.out());
		env = env();
		env.put("RASHELP", "1");
		assertFailed(run(env, "LIST_FILES", "amazon"), "BACKUP_FILE    <provider> <device_url> < file>");
	}
}
