package quabedex.base.datatransfer.android.adb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.json.model.AndroidDevice;

/**
 * The tablet attached over USB, reached through the Android Debug Bridge program that qonline.cfg names (adbApp).
 * The tablet app keeps its surveys below SURVEY_DIR and the interviews of a survey in data/completed and
 * data/cancelled there; it takes commands as broadcasts and marks itself licensed with the file APP_DIR/licensed.
 */
public final class AdbBridge
{
	static final String APP_PACKAGE = "quabedex.capi";
	static final String APP_DIR = "/sdcard/qonline/";
	static final String SURVEY_DIR = APP_DIR + "surveys/";

	private final File adbFile;

	private AdbBridge(File adbFile)
	{
		this.adbFile = adbFile;
	}

	public static AdbBridge open(File adbFile) throws IOException
	{
		// A missing file is not executable either; a null file gives "no adb program: null".
		if (adbFile == null || !adbFile.canExecute())
			throw new IOException("no adb program: " + adbFile);
		return new AdbBridge(adbFile);
	}

	/** the one attached tablet; throws when none is attached */
	public AndroidDevice getConnectedDevice() throws IOException
	{
		// The header line and devices in any state other than "device" (offline, unauthorized) are
		// skipped. With several devices the first ready one wins. model stays null without a
		// "model:" part, and substring(6) drops that prefix.
		for (String line : run("devices", "-l"))
		{
			String[] parts = line.trim().split("\\s+");
			if (parts.length < 2 || !parts[1].equals("device"))
				continue;
			String model = null;
			for (String part : parts)
				if (part.startsWith("model:"))
					model = part.substring(6);
			return new AndroidDevice(parts[0], model);
		}
		throw new IOException("no device attached");
	}

	/** copies the completed or cancelled interviews of a survey off the tablet into its data: {imported, failed} */
	public int[] importFiles(String survey, boolean completed, RessourceAccess access) throws IOException
	{
		// Called only to fail early when no tablet is attached.
		getConnectedDevice();
		String dir = SURVEY_DIR + survey + "/data/" + (completed ? "completed/" : "cancelled/");
		int[] counts = new int[2];
		// One temporary file is reused for every pull, and each pull overwrites it. finally
		// deletes it even when a step throws.
		File temp = File.createTempFile("adb", ".case");
		try
		{
			// run throws when ls exits non-zero. An empty listing comes back as one empty line,
			// which the blank check skips.
			for (String name : run("shell", "ls", dir))
			{
				if (name.isBlank())
					continue;
				// The import runs only if the pull succeeded. The case name is cut at the first
				// dot, so "12.case.bak" gives "12".
				boolean done = succeeds("pull", dir + name, temp.getPath())
						&& access.importUploadedData(survey, name.replaceAll("\\..*$", ""), temp);
				// Index 0 counts imported files, index 1 failed ones.
				counts[done ? 0 : 1]++;
			}
		}
		finally
		{
			temp.delete();
		}
		return counts;
	}

	public boolean resetApp() throws IOException
	{
		return succeeds("shell", "pm", "clear", APP_PACKAGE);
	}

	public boolean deleteSurvey(String survey) throws IOException
	{
		return succeeds("shell", "rm", "-r", SURVEY_DIR + survey);
	}

	/** hands the key to the tablet app, which has it checked; true when the app marks itself licensed */
	public boolean licenseApp(String key) throws IOException
	{
		return succeeds("shell", "am", "broadcast", "-a", APP_PACKAGE + ".LICENSE", "--es", "key", key)
				&& succeeds("shell", "ls", APP_DIR + "licensed");
	}

	public Ressources.SU_RETURN_CODE checkSurvey(String survey) throws IOException
	{
		getConnectedDevice();
		// Any failure of ls, not only a missing folder, is read as ACK.
		return succeeds("shell", "ls", SURVEY_DIR + survey) ? Ressources.SU_RETURN_CODE.SURVEY_EXISTS : Ressources.SU_RETURN_CODE.ACK;
	}

	public Ressources.SU_RETURN_CODE uploadSurvey(String survey, File zipFile) throws IOException
	{
		// The zip is placed next to the survey folder as SURVEY_DIR/<survey>.zip.
		return succeeds("push", zipFile.getPath(), SURVEY_DIR + survey + ".zip") ? Ressources.SU_RETURN_CODE.ACK
				: Ressources.SU_RETURN_CODE.TRANSFER_ERROR;
	}

	/** the app block (kiosk mode) and the network block, now or at each start of the tablet */
	public boolean setBlock(String block, boolean on, boolean autostart) throws IOException
	{
		// The action name is the package, the upper-cased block and an optional suffix: block
		// "net" with autostart gives "quabedex.capi.NET_AUTOSTART".
		return succeeds("shell", "am", "broadcast", "-a", APP_PACKAGE + "." + block.toUpperCase() + (autostart ? "_AUTOSTART" : ""),
				"--ez", "on", String.valueOf(on));
	}

	private boolean succeeds(String... args) throws IOException
	{
		// The output is thrown away; only the exit code counts.
		return exec(args, new ArrayList<String>()) == 0;
	}

	private List<String> run(String... args) throws IOException
	{
		List<String> lines = new ArrayList<String>();
		if (exec(args, lines) != 0)
			throw new IOException("adb " + String.join(" ", args) + " failed");
		return lines;
	}

	private int exec(String[] args, List<String> lines) throws IOException
	{
		List<String> command = new ArrayList<String>();
		command.add(adbFile.getPath());
		for (String arg : args)
			command.add(arg);
		// Error output is merged into standard output, and all of it is read before waitFor, so a
		// full pipe cannot stall the process.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream())
		{
			in.transferTo(out);
			int code = process.waitFor();
			// split drops trailing empty lines but gives [""] for empty output.
			for (String line : out.toString(StandardCharsets.UTF_8).split("\n"))
				lines.add(line);
			return code;
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is set again so callers can still see it.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	/** makes the tablet app the device owner (which the app block needs) or gives that up */
	public boolean setDeviceOwner(boolean owner) throws IOException
	{
		// The component is the app package plus the receiver class name relative to it.
		return succeeds("shell", "dpm", owner ? "set-device-owner" : "remove-active-admin", APP_PACKAGE + "/.AdminReceiver");
	}
}
