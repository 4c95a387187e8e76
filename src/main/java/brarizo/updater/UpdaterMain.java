/*
 * Downloads and applies releases that the local latest.xml lacks compared with a server's
 * latest.xml. process splits the urllatest entry of updater.ini on | and tries each server in
 * order until one succeeds. For a server, each missing release's folder is downloaded into tmp and
 * applied, then the server's latest.xml replaces the local one and tmp is removed. Progress is
 * reported to a ListenerMessage as text and a percentage; processSingleServer does the same
 * against one URL.
 */
package brarizo.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import dalvotro.Downloader;
import dalvotro.Updater;
import dalvotro.objects.Modes;
import dalvotro.objects.Release;
import dalvotro.parsers.Node;
import dalvotro.parsers.ReleaseXMLParser;

public class UpdaterMain
{

	/**
	 * Either supplied by the caller or loaded from updater.ini by init.
	 */
	private Properties updaterServer;
	private ListenerMessage listener;

	public UpdaterMain(ListenerMessage list)
	{
		this.listener = list;
		// Load errors are only printed, so updaterServer may be null or empty afterwards.
		init();

	}

	public UpdaterMain(ListenerMessage list, Properties updateserver)
	{
		this.listener = list;
		this.updaterServer = updateserver;
	}

	private void init()
	{
		try
		{
			final FileInputStream fis = new FileInputStream("updater.ini");
			updaterServer = new Properties();
			updaterServer.load(fis);
			fis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void process() throws Exception
	{
		String urllatest;
		String[] urlarray;
		listener.message("initialization done", 5);
		urllatest = (String) updaterServer.get("urllatest");
		urlarray = urllatest.replace("\\", "").split("\\|");
		// try each configured server in turn until one succeeds
		int i = 0;
		// Exits through the break after a full success. A failure on an earlier server is printed,
		// and the next one is tried; a failure on the last is rethrown.
		do
		{
			try
			{

				urllatest = urlarray[i].replace("\\", "");

				System.out.println("url " + urllatest);
				listener.message("checking version....", 5);
				ReleaseXMLParser parser = new ReleaseXMLParser();
				Release currentserver = parser.parse(urllatest + "/latest.xml", Modes.URL);
				Release releaseclient = parser.parse("latest.xml", Modes.FILE);
				Vector<Node> vnode = currentserver.getReleaseNotUpdate(releaseclient);
				listener.message("find updated " + vnode.size(), 10);
				File filetmp = new File("tmp");
				filetmp.mkdir();
				// The divider of at least 1 avoids dividing by zero when nothing is new, in which
				// case the loop does not run.
				int divider = vnode.size() == 0 ? 1 : vnode.size();
				int beforepercent = 10;
				// 80 points are split across releases, half for download and half for applying.
				// Example: 3 releases give 80/3/2 = 13, so 10 goes to 23, 36 and on to 88, then
				// jumps to 90.
				int tambahpercent = 80 / divider / 2;
				for (Node node : vnode)
				{
					String folder = node.getHchilds().get("folder").getValue();
					// The folder name comes from the server and is rejected if it resolves outside
					// tmp.
					checkFolder(filetmp, folder);
					listener.message("downloading updater " + folder + " ....", beforepercent);
					String urlfile = urllatest + "/" + folder + "/files.xml";
					Downloader dl = new Downloader();
					dl.download(urllatest + "/" + folder, urlfile, "tmp/" + folder, Modes.URL);
					beforepercent += tambahpercent;
					listener.message("downloading updater " + folder + " finished", beforepercent);
					listener.message("setting updater " + folder + " ....", beforepercent);
					Updater update = new Updater();
					// Applies the release using the update.xml inside its downloaded folder.
					update.update("update.xml", "tmp/" + folder, Modes.FILE);
					beforepercent += tambahpercent;
					listener.message("setting updater " + folder + " finished", beforepercent);
				}
				beforepercent = 90;
				listener.message("downloading updater finished ", beforepercent);
				listener.message("delete temporary...", beforepercent);

				// The local latest.xml is replaced only after every release is applied, so an
				// interrupted run leaves the old list and retries those releases next time.
				URL url = new URL(urllatest + "/latest.xml");
				Downloader.wget(url, "tmp/latest.xml");
				Updater.copy("tmp/latest.xml", "latest.xml");
				beforepercent += 5;

				listener.message("delete temporary...", beforepercent);
				delete(filetmp);
				beforepercent += 5;
				listener.message("delete temporary finished", beforepercent);
				break;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (i == (urlarray.length - 1))
				{
					throw e;
				}
			}
			i++;
		}
		while (true);
		System.out.println("finish download & update " + urllatest);

	}

	/**
	 * The whole urllatest value is used as one server, with no splitting, and any exception
	 * reaches the caller.
	 */
	public void processSingleServer() throws Exception
	{
		listener.message("initialization done", 5);
		String urllatest = (String) updaterServer.get("urllatest");

		urllatest = urllatest.replace("\\", "");
		listener.message("checking version....", 5);
		ReleaseXMLParser parser = new ReleaseXMLParser();
		Release currentserver = parser.parse(urllatest + "/latest.xml", Modes.URL);
		Release releaseclient = parser.parse("latest.xml", Modes.FILE);
		Vector<Node> vnode = currentserver.getReleaseNotUpdate(releaseclient);
		listener.message("find updated " + vnode.size(), 10);
		File filetmp = new File("tmp");
		filetmp.mkdir();
		int divider = vnode.size() == 0 ? 1 : vnode.size();
		int beforepercent = 10;
		int tambahpercent = 80 / divider / 2;
		for (Node node : vnode)
		{
			String folder = node.getHchilds().get("folder").getValue();
			checkFolder(filetmp, folder);
			listener.message("downloading updater " + folder + " ....", beforepercent);
			String urlfile = urllatest + "/" + folder + "/files.xml";
			Downloader dl = new Downloader();
			dl.download(urllatest + "/" + folder, urlfile, "tmp/" + folder, Modes.URL);
			beforepercent += tambahpercent;
			listener.message("downloading updater " + folder + " finished", beforepercent);
			listener.message("setting updater " + folder + " ....", beforepercent);
			Updater update = new Updater();
			update.update("update.xml", "tmp/" + folder, Modes.FILE);
			beforepercent += tambahpercent;
			listener.message("setting updater " + folder + " finished", beforepercent);
		}
		beforepercent = 90;
		listener.message("downloading updater finished ", beforepercent);
		listener.message("delete temporary...", beforepercent);

		URL url = new URL(urllatest + "/latest.xml");
		Downloader.wget(url, "tmp/latest.xml");
		Updater.copy("tmp/latest.xml", "latest.xml");
		beforepercent += 5;

		listener.message("delete temporary...", beforepercent);
		delete(filetmp);
		beforepercent += 5;
		listener.message("delete temporary finished", beforepercent);
	}

	private static void checkFolder(File base, String folder) throws IOException
	{
		// The separator stops a sibling such as tmpx from matching the tmp prefix. Example: base
		// /app/tmp with folder ../tmpx resolves to /app/tmpx and is rejected; an empty folder
		// resolves to /app/tmp itself and is also rejected.
		String basePath = base.getCanonicalPath() + File.separator;
		String folderPath = new File(base, folder).getCanonicalPath();
		if (!folderPath.startsWith(basePath))
		{
			throw new IOException("Invalid update folder: " + folder);
		}
	}

	/**
	 * Deletes depth-first. A directory is removed only if it is empty after its children are
	 * handled. Delete results are not checked, and the message is printed either way.
	 */
	public static void delete(File file) throws IOException
	{

		if (file.isDirectory())
		{

			// directory is empty, then delete it
			if (file.list().length == 0)
			{

				file.delete();
				System.out.println("Directory is deleted : " + file.getAbsolutePath());

			}
			else
			{

				// list all the directory contents
				String files[] = file.list();

				for (String name : files)
				{
					// construct the file structure
					File fileDelete = new File(file, name);

					// recursive delete
					delete(fileDelete);
				}

				// check the directory again, if empty then delete it
				if (file.list().length == 0)
				{
					file.delete();
					System.out.println("Directory is deleted : " + file.getAbsolutePath());
				}
			}

		}
		else
		{
			// if file, then delete it
			file.delete();
			System.out.println("File is deleted : " + file.getAbsolutePath());
		}
	}

	private void save() throws FileNotFoundException, IOException
	{
		// Writes the current properties back to updater.ini with an empty comment.
		updaterServer.store(new FileOutputStream("updater.ini"), "");
	}

	private void deleteTemp()
	{
		// Deletes only the direct children of tmp; a non-empty subdirectory would stay, and then
		// tmp would stay too.
		File tmp = new File("tmp");
		if (tmp.exists())
		{
			for (File file : tmp.listFiles())
			{
				file.delete();
			}
			tmp.delete();
		}
	}

	public static void main(String[] args)
	{
		try
		{
			// Console run: the one-argument constructor reads updater.ini, and progress is printed
			// as percent and text.
			UpdaterMain um = new UpdaterMain(new ListenerMessage()
			{
				public void message(String msg, int percent)
				{
					System.out.println(percent + "% " + msg);
				}
			});
			um.process();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
