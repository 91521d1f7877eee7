/*
 * Command-line tool that keeps Informix backup files as objects in Amazon S3 buckets, which it
 * calls devices. main checks the arguments and INFORMIXDIR and builds the credentials path. For
 * the "amazon" provider it hands everything to processAmzCommand and exits with its code.
 * processAmzCommand builds one S3 client, resolves the bucket from a URL or a bare name, and runs
 * one operation. BACKUP_FILE first renames clashing or later-numbered existing objects, using a
 * timestamp read from each object's header, and then uploads with a dotted progress bar.
 * printUsage ends the process, so every branch that calls it stops there.
 */
package com.ibm.informix.backuptoaws.ifxbkup;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ifxbkpcloud
{
	/**
	 * printMessage appends this separator and println adds another, so each message is followed by
	 * a blank line.
	 */
	static String newLine = System.getProperty("line.separator");
	/**
	 * Set once in main from the RASHELP variable; printUsage reads it to choose which command list
	 * to show.
	 */
	private static Boolean flagRASHelp = false;
	private static String programName = "ifxbkpcloud.jar";

	/**
	 * The exit status is whatever processAmzCommand returns (0 or -1 in the code here), or -1 from
	 * the early checks and printUsage.
	 */
	public static void main(String[] args) throws IOException
	{
		String providerName = null;
		String credentialsFile = null;
		int retCode = 0;

		if (System.getenv("RASHELP") != null) {
			// set to true to print usage for commands available for RAS connectors
			flagRASHelp = true;
		}

		// printUsage never returns, so past this check args[0] and args[1] always exist.
		if (args.length < 2)
			// exit -1
			printUsage(programName, flagRASHelp);

		String informixDir = System.getenv("INFORMIXDIR");
		if (informixDir == null) {
			printMessage ("Error. The environment variable INFORMIXDIR is not set.");
			System.exit(-1);
		}

		// For example, INFORMIXDIR=/opt/ifx on a system with "/" separators gives
		// /opt/ifx/etc/ifxbkpcloud.credentials.
		credentialsFile = informixDir + System.getProperty("file.separator") + "etc" +
						  System.getProperty("file.separator") + "ifxbkpcloud.credentials";

		// Only Amazon S3 is supported as provider.
		providerName = args[1];

		if (providerName.equalsIgnoreCase("amazon")) {

			retCode = processAmzCommand(args, credentialsFile);

			// A usage error inside processAmzCommand exits directly through printUsage and prints
			// neither line.
			if (retCode >= 0)
				printMessage("Operation completed successfully.");
			else
				printMessage("Operation Failed.");

			System.exit(retCode);
		}
		else {
			printMessage("Error. Provider '" + providerName + "' is not supported.");
			System.exit(-1);
		}
	}

	private static void printMessage(String message)
	{
		System.out.println(message + newLine);
	}

	/**
	 * Always ends the process with status -1, so code after any call to it is never reached; the
	 * RAS list adds BACKUP_FILE and RESTORE_FILE.
	 */
	private static void printUsage(String programName, Boolean rasHelp)
	{
		if (rasHelp) {
			printMessage(
			programName + newLine +
			"usage:" + newLine +
			"    BACKUP_FILE    <provider> <device_url> < file>" + newLine +
			"    CREATE_DEVICE  <provider> <device_url> [region]" + newLine +
			"    DELETE_DEVICE  <provider> <device_url>" + newLine +
			"    DELETE_FILE    <provider> <device_url> < file>" + newLine +
			"    LIST_DEVICES   <provider>" + newLine +
			"    LIST_FILES     <provider> <device_url>" + newLine +
			"    RESTORE_FILE   <provider> <device_url> < file>" + newLine);
		}
		else {
			printMessage(
			programName + newLine +
			"usage:" + newLine +
			"    CREATE_DEVICE  <provider> <device_url> [region]" + newLine +
			"    DELETE_DEVICE  <provider> <device_url>" + newLine +
			"    DELETE_FILE    <provider> <device_url> < file>" + newLine +
			"    LIST_DEVICES   <provider>" + newLine +
			"    LIST_FILES     <provider> <device_url>" + newLine);
		}

		System.exit(-1);
	}

	/**
	 * Builds a new key for an existing object from a date read out of its header. Returns null if
	 * the object is empty, no banner or weekday is found, or reading or parsing fails.
	 */
	private static String getAmzFileNameWithTimestamp(AmazonS3 s3, String deviceName, String fileName)
	{
		// Holds the decoded header text first and later the result; it stays null when the object
		// has no bytes.
		String newFileName = null;

		S3Object object = s3.getObject(new GetObjectRequest(deviceName, fileName));
		InputStream inStream = object.getObjectContent();

		try {
			// One read only: it may return fewer bytes than the buffer holds, but the rest stays
			// zero, so the 128-byte slice below is always in range.
			byte buf [] = new byte[32*1024];
			if (inStream.read(buf, 0, buf.length) != -1) {
				final int SLOTPOS = 0;
				final int SLOTLEN = 128;
				int dayIndex = -1;

				SimpleDateFormat headerDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
				SimpleDateFormat timestampFormat = new SimpleDateFormat("_yyyyMMdd_HHmmss");

				String[] day = new String[] {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat" , "Sun"};

				// Decoded with the platform default charset; only the first 128 bytes are searched
				// for the banner and the date.
				newFileName = new String(buf, SLOTPOS, SLOTLEN);
				int beginIndex = newFileName.indexOf("IBM Informix Dynamic Server Version 11.70.");

				if (beginIndex == -1)
					return null;
				beginIndex += "IBM Informix Dynamic Server Version 11.70.".length();

				// Weekdays are tried in list order, so the first name in the list that occurs
				// after the banner wins, not the one at the earliest position.
				for (int i = 0; i < day.length; i++) {
					dayIndex = newFileName.indexOf(day[i], beginIndex);
					if (dayIndex != -1)
						break;
				}

				if (dayIndex == -1)
					return null;

				// parse reads from dayIndex and ignores any trailing text; day and month names are
				// matched in the default locale.
				Date date = headerDateFormat.parse(newFileName.substring(dayIndex));

				// For example, "host_0_L0" becomes "host_0" + "_yyyyMMdd_HHmmss" + "_L0", which
				// keeps the level suffix last; any other name, such as a "_Log" key, simply gets
				// the stamp appended.
				if (fileName.endsWith("_L0") || fileName.endsWith("_L1") || fileName.endsWith("_L2")) {
					String arcLevel = fileName.substring(fileName.length() - 3, fileName.length());
					newFileName = fileName.substring(0, fileName.length() - 3);
					newFileName = newFileName + timestampFormat.format(date) + arcLevel;
				}
				else
					newFileName = fileName + timestampFormat.format(date);
			}
		}
		catch (IOException e) {
			return null;
		}
		catch (ParseException e) {
			return null;
		}
		finally {
			// Closing on every path, the early returns too, gives the connection back.
			try {
				inStream.close();
			}
			catch (IOException e) {
			}
		}

		return newFileName;
	}

	private static String getAmzDeviceNameFromURL(String urlString)
	{
		URL deviceURL = null;
		String deviceHost;
		String deviceName = null;

		try {
			deviceURL = new URL(urlString);
			deviceHost = deviceURL.getHost();

			if (!deviceHost.endsWith("s3.amazonaws.com"))
				return null;

			// The bucket is the label before the first dot of the virtual-host style name.
			int endIndex = deviceHost.indexOf('.');
			deviceName = deviceHost.substring(0, endIndex);

			if (isAmzDeviceValidBucketName(deviceName))
				return deviceName;
			else
				return null;
		}
		catch (MalformedURLException e) {
			// A string with no protocol, such as "mybkp", is not a URL, so it is tested as a
			// bucket name as it stands.
			if (isAmzDeviceValidBucketName(urlString))
				// we have the bucketname, not a URL
				return urlString;
			else
				return null;
		}
	}

	/**
	 * charAt(0) is evaluated before the length tests.
	 */
	private static boolean isAmzDeviceValidBucketName(String deviceName)
	{
		// bucket name must begin with an alpha-numeric character
		// and be between 3 & 255 characters long

		// names made of exactly three dot-separated parts are rejected

		if (Character.isLetterOrDigit(deviceName.charAt(0)) &&
		    deviceName.length() >= 3 &&
		    deviceName.length() <= 255 &&
		    deviceName.split("\\.").length != 3)
			return true;
		else
			return false;
	}

	/**
	 * Returns 0 on success and -1 on any reported failure, and prints its own messages. A usage
	 * error exits the process from inside, and an unknown operation name goes to printUsage as
	 * well.
	 */
	private static int processAmzCommand(String[] args, String credentialsFile)
	{
		String opName = null;
		String deviceName = null;
		String fileName = null;
		String newDeviceName = null;
		String newFileName = null;

		// 5 × 1024^4 = 5,497,558,138,880 bytes.
		long MAX_S3_FILE_SIZE = 5L * 1024L * 1024L * 1024L * 1024L; // 5 TB

		opName = args[0];
		AmazonS3 s3;

		try {
			// PropertiesCredentials reads the access and secret keys from the file; an
			// IllegalArgumentException from it means a key is missing, which is reported below.
			s3 = new AmazonS3Client(new PropertiesCredentials(new File(credentialsFile)));
			// AWS_ENDPOINT_URL_S3 points the client at another S3 endpoint, such as a local stand-in.
			if (System.getenv("AWS_ENDPOINT_URL_S3") != null)
				s3.setEndpoint(System.getenv("AWS_ENDPOINT_URL_S3"));
		}
		catch (IOException e) {
			printMessage ("Error. Cannot open credentials file.");
			return -1;
		}
		catch (IllegalArgumentException e) {
			printMessage ("Error. Incorrect credentials file.");
			return -1;
		}

		try {
			// Operation names are matched ignoring case, so "backup_file" also works.
			if (opName.equalsIgnoreCase("BACKUP_FILE")) {
				if (args.length != 4)
					printUsage(programName, flagRASHelp);

				deviceName = getAmzDeviceNameFromURL(args[2]);
				if (deviceName == null) {
					printMessage("Invalid device URL " + args[2]);
					return -1;
				}

				fileName = args[3];
				File file = new File(fileName);

				// Rejects missing paths, directories and zero-length files before any S3 call is
				// made.
				if (!(file.isFile()) || (file.length() == 0)) {
					printMessage ("The file '" + fileName + "' does not exist or is empty.");
					return -1;
				}

				// The maximum file upload size allowed by Amazon S3 is 5TB.

				if (file.length() > MAX_S3_FILE_SIZE) {
					printMessage ("The size of backup file " + file.length() +
							  "exceeds the maximumum file upload size allowed by Amazon S3 of 5TB" + newLine);
					return -1;
				}

				// If the backup file name being uploaded already exists at the device,
				// then rename the existing one by adding the timestamp read from its
				// header to the file name. In the end of this process, the backup
				// file is uploaded.

				// S3Objects fetches every page of the listing, not only the first 1000 keys. Both
				// loops below use this one listing, taken before any rename.
				List<S3ObjectSummary> objectSummaries = new ArrayList<S3ObjectSummary>();
				// The listing is copied into memory so that the renames below do not change what
				// is being iterated.
				for (S3ObjectSummary objectSummary : S3Objects.inBucket(s3, deviceName))
					objectSummaries.add(objectSummary);

				for (S3ObjectSummary objectSummary : objectSummaries) {
					// Keys are compared with the base name only, so "/bk/host_0_L0" is uploaded as
					// key "host_0_L0".
					if (objectSummary.getKey().equals(file.getName())) {
						printMessage ("The file " + file.getName() + " already exists at device " + deviceName);
						newFileName = getAmzFileNameWithTimestamp(s3, deviceName, file.getName());

						if (newFileName == null) {
							printMessage("Error renaming file " + deviceName + ":" +
									 file.getName());
							return -1;
						}

						printMessage("Renaming file " + deviceName + ":" +
								 file.getName() + " to file "+
								 deviceName + ":" + newFileName);
						// The copy comes before the delete: if the copy throws, the delete is
						// never reached and the original object stays. The break is safe because a
						// key occurs at most once in a bucket.
						s3.copyObject(new CopyObjectRequest(deviceName, file.getName(),
									deviceName, newFileName));

						s3.deleteObject(deviceName, file.getName());
						break;
					}
				}

				// If the backup file being uploaded is a logical log, then rename the
				// existing logical logs greater than it by adding their timestamp.

				// Files ending with Log followed by 10 digits
				if (Pattern.matches(".*_Log[0-9]{10}+$", file.getName())) {
					for (S3ObjectSummary objectSummary : objectSummaries) {
						if (Pattern.matches(".*_Log[0-9]{10}+$", objectSummary.getKey())) {
							// The ten digits have a fixed width, so string order matches number
							// order, e.g. "_Log0000000012" > "_Log0000000009". The key just
							// renamed above compares equal and is skipped; renamed copies are not
							// in the stale listing.
							if (file.getName().compareTo(objectSummary.getKey()) < 0) {
								newFileName = getAmzFileNameWithTimestamp(
														s3, deviceName,
														objectSummary.getKey());
								if (newFileName == null) {
									printMessage("Error renaming file " + deviceName + ":" +
											 objectSummary.getKey());
									// A failed rename here skips only that log, unlike the abort
									// above.
									continue;
								}
								printMessage("Renaming file " + deviceName + ":" +
										 objectSummary.getKey() + " to file "+
										 deviceName + ":" + newFileName);
								s3.copyObject(new CopyObjectRequest(
											deviceName,
											objectSummary.getKey(),
											deviceName,
											newFileName));
								s3.deleteObject(deviceName, objectSummary.getKey());
							}
						}
					}
				}

				// Create a transfer manager to manage the upload.

				TransferManager tm = new TransferManager(s3);

				System.out.println("Starting the upload.");
				System.out.println("0%     10%     20%     30%     40%     50%" +
						   "     60%     70%     80%     90%   100%");
				System.out.println("|-------|-------|-------|-------|-------|" +
						   "-------|-------|-------|-------|-------|");

				// The upload runs in the background; the sleep that follows gives it time to
				// report progress before polling starts.
				Upload upload = tm.upload(deviceName, file.getName(), file);

				// Loop with Transfer.isDone() to detect if upload has finished.
				Thread.sleep(1000); // Sleep for 1 sec (in milliseconds)

				// The bar is 81 characters wide, matching the ruler above (ten "|-------" segments
				// of 8 plus a final "|").
				int oldPer = 0;
				int totalDots = 0;
				while (!upload.isDone()) {
					int numberDots  = 0;
					int newPer = (int) upload.getProgress().getPercentTransferred();
					// Example: the first poll at 37% gives 81 × 37 / 100 = 29 dots and oldPer
					// becomes 37. Truncation can drop dots, so the total never passes 81.
					numberDots = 81 * (newPer - oldPer)/100;

					if(numberDots > 0){
						for (int i = 1; i <= numberDots; i++){
							System.out.print('.');
							totalDots++;
						}
						oldPer = newPer;
					}
					// Sleep for 2 secs (in milliseconds)
					Thread.sleep(2000);
				}

				// Pads the bar to the full 81 dots whatever progress the polls saw, including an
				// upload that ended before the first poll.
				if (totalDots < 81) {
					for (int i = 1; i <= (81 - totalDots); i++)
						System.out.print('.');
				}

				System.out.print('\n');

				// Print the results.
				if (upload.getState() == Transfer.TransferState.Completed) {
					// The state is read only after isDone() is true, so it is a final state.
					System.out.println("Upload Completed");
					return 0;
				}
				else if (upload.getState() == Transfer.TransferState.Canceled) {
					System.out.println("Upload Canceled");
					return -1;
				}
				else if (upload.getState() == Transfer.TransferState.Failed) {
					System.out.println("Upload Failed");
					return -1;
				}
				else {
					System.out.println("Upload finished with Unknown status.");
					return -1;
				}
			}
			else if (opName.equalsIgnoreCase("RENAME_FILE")) {
				if (args.length != 6)
					printUsage(programName, flagRASHelp);

				deviceName = getAmzDeviceNameFromURL(args[2]);
				if (deviceName == null) {
					printMessage("Invalid device URL " + args[2]);
					return -1;
				}

				fileName = args[3];

				newDeviceName = getAmzDeviceNameFromURL(args[4]);
				if (newDeviceName == null) {
					printMessage("Invalid device URL " + args[4]);
					return -1;
				}

				newFileName = args[5];

				// Only the base names are used as keys; any directory part of args[3] or args[5]
				// is dropped.
				File file = new File(fileName);
				File newFile = new File(newFileName);

				printMessage("Moving file " + deviceName + ":" +  file.getName() + " to file "+
						  newDeviceName + ":" + newFile.getName());

				// Copy, then delete, so a failed copy leaves the source object in place.
				s3.copyObject(new CopyObjectRequest(deviceName, file.getName(),
								newDeviceName, newFile.getName()));

				s3.deleteObject(deviceName, file.getName());

			}
			else if (opName.equalsIgnoreCase("RESTORE_FILE")) {
				if (args.length != 4)
					printUsage(programName, flagRASHelp);

				deviceName = getAmzDeviceNameFromURL(args[2]);
				if (deviceName == null) {
					printMessage("Invalid device URL " + args[2]);
					return -1;
				}

				fileName = args[3];

				// Create a transfer manager to manage the download.

				TransferManager tm = new TransferManager(s3);
				// The key is the base name but the local target is the full path:
				// "/restore/host_0_L0" downloads key "host_0_L0" into that file.
				File file = new File(fileName);
				printMessage("Downloading backup file " + file.getName() + " from Amazon S3 bucket " +
						 deviceName);

				System.out.println("Starting the Download.");
				System.out.println("0%     10%     20%     30%     40%     50%" +
						   "     60%     70%     80%     90%   100%");
				System.out.println("|-------|-------|-------|-------|-------|" +
						   "-------|-------|-------|-------|-------|");

				Download download = tm.download(deviceName, file.getName(), file);

				// Loop with Transfer.isDone() to detect if download has finished.
				Thread.sleep(1000); // Sleep for 1 sec (in milliseconds)

				int oldPer = 0;
				int totalDots = 0;
				while (!download.isDone()) {
					int numberDots = 0;
					int newPer = (int) download.getProgress().getPercentTransferred();
					// Same 81-dot bar arithmetic as the upload loop.
					numberDots = 81 * (newPer - oldPer)/100;

					if(numberDots > 0){
						for (int i = 1; i <= numberDots; i++){
							System.out.print('.');
							totalDots++;
						}
						oldPer = newPer;
					}
					// Sleep for 2 secs (in milliseconds)
					Thread.sleep(2000);
				}

				if (totalDots < 81) {
					for (int i = 1; i <= (81 - totalDots); i++)
						System.out.print('.');
				}

				System.out.print('\n');

				// Print the results.
				if (download.getState() == Transfer.TransferState.Completed) {
					System.out.println("Download Completed");
					return 0;
				}
				else if (download.getState() == Transfer.TransferState.Canceled) {
					System.out.println("Download Canceled");
					return -1;
				}
				else if (download.getState() == Transfer.TransferState.Failed) {
					System.out.println("Download Failed");
					return -1;
				}
				else {
					System.out.println("Download finished with Unknown status.");
					return -1;
				}
			}
			else if (opName.equalsIgnoreCase("DELETE_FILE")) {
				if (args.length != 4)
					printUsage(programName, flagRASHelp);

				deviceName = getAmzDeviceNameFromURL(args[2]);
				if (deviceName == null) {
					printMessage("Invalid device URL " + args[2]);
					return -1;
				}

				fileName = args[3];

				printMessage("Deleting backup file " + fileName + " at Amazon S3 bucket " +
						  deviceName + newLine);

				// Unlike backup and restore, the argument is used as the key as it stands, so any
				// directory part stays in the key.
				s3.deleteObject(deviceName, fileName);
			}
			else if (opName.equalsIgnoreCase("LIST_FILES")) {
				if (args.length != 3)
					printUsage(programName, flagRASHelp);

				deviceName = getAmzDeviceNameFromURL(args[2]);
				if (deviceName == null) {
					printMessage("Invalid device URL " + args[2]);
					return -1;
				}

				printMessage("Listing backup files at Amazon S3 bucket " + deviceName);

				// S3Objects pages through the whole bucket, so lists beyond one page of keys are
				// printed in full.
				for (S3ObjectSummary objectSummary : S3Objects.inBucket(s3, deviceName))
					printMessage("\t" + objectSummary.getKey() + "\t\t" + objectSummary.getSize());
			}
			else if (opName.equalsIgnoreCase("CREATE_DEVICE")) {
				String region = null;

				if (args.length < 3 || args.length > 4)
					printUsage(programName, flagRASHelp);

				deviceName = getAmzDeviceNameFromURL(args[2]);
				if (deviceName == null) {
					printMessage("Invalid device URL " + args[2]);
					return -1;
				}

				// With no region argument, region stays null, which is the same as US_Standard;
				// other names map to fixed S3 region strings.
				if (args.length == 4) {
					if (args[3].equalsIgnoreCase("US_Standard"))
						region = null;
					else if (args[3].equalsIgnoreCase("US_West"))
						region = "us-west-1";
					else if (args[3].equalsIgnoreCase("EU_Ireland"))
						region = "EU";
					else if (args[3].equalsIgnoreCase("AP_Singapore"))
						region = "ap-southeast-1";
					else {
						printMessage("Invalid region " + args[3]);
						return -1;
					}
				}

				printMessage("Creating device " + deviceName + "...");
				// A bucket name that is taken or invalid surfaces as an AmazonServiceException in
				// the catch below.
				s3.createBucket(deviceName, region);
				printMessage("Device successfully created.");
			}
			else if (opName.equalsIgnoreCase("DELETE_DEVICE")) {
				if (args.length != 3)
					printUsage(programName, flagRASHelp);

				deviceName = getAmzDeviceNameFromURL(args[2]);
				if (deviceName != null) {
					printMessage("Deleting bucket " + deviceName);
					s3.deleteBucket(deviceName);
				}
				else {
					printMessage("Invalid device URL " + args[2]);
					return -1;
				}
			}
			else if (opName.equalsIgnoreCase("LIST_DEVICES")) {
				if (args.length != 2)
					printUsage(programName, flagRASHelp);

				printMessage("Listing all Amazon S3 buckets under this account.");

				// Lists every bucket the credentials can see, not only the ones this tool created.
				for (Bucket bucket : s3.listBuckets()) {
					printMessage("\t" + bucket.getName());
				}
			}
			else
				printUsage(programName, flagRASHelp);
		}
		catch (AmazonServiceException e) {
			printMessage("Error. " + e.getMessage());
			// The opName test runs first, so fileName, which is null for some operations, is only
			// matched for RESTORE_FILE, where it is set before any S3 call.
			if (opName.equalsIgnoreCase("RESTORE_FILE") && Pattern.matches(".*_Log[0-9]{10}+$", fileName))
				printMessage("Ignore this error if the key belongs to a logical-log past the last " +
						 "logical-log to be restored during a logical restore.");
			return -1;
		}
		catch (AmazonClientException e) {
			// This is reached only for client errors that are not service errors, because the
			// catch above handles that subclass first.
			printMessage("Error. " + e.getMessage());
			return -1;
		}
		catch (InterruptedException iex){
			// Thrown by the sleeps in the progress loops; the background transfer is not stopped
			// here.
			iex.printStackTrace();
			return -1;
		}

		// Reached by the operations that return no code of their own: RENAME_FILE, DELETE_FILE,
		// LIST_FILES, CREATE_DEVICE, DELETE_DEVICE and LIST_DEVICES.
		return 0;
	}

}
