/*
 * Shows an undecorated splash window that reads updater.ini, runs an update step and then launches
 * the target application as a separate process. Settings load before the window is built, since
 * the splash image path comes from them. When the window opens, a background thread builds the
 * command from the java and exec settings plus a uiScale option, runs UpdaterMain with this frame
 * as progress listener, then calls runApplication. That method reads the child's output until a
 * line contains BrariZo, which closes the splash; otherwise it offers a retry with replaced heap
 * options.
 */
package brarizo.updater;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class UpdaterApp extends javax.swing.JFrame implements ListenerMessage {

	private javax.swing.JLayeredPane jLayeredPane1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JLabel lblImage;
	private javax.swing.JLabel lblStatus;
	private javax.swing.JProgressBar progressStatus;
	// End of variables declaration
	private Properties fileConfig;
	private String exec;
	private String java;
	private String[] paramsExec;
	/**
	 * Starts at -1 so the first failure raises it to 0 and selects memoryMin[0] and memoryMax[0];
	 * with one entry each, a second failure reaches 1 and ends the retries.
	 */
	private int errorCount = -1;
	/**
	 * Retry heap options indexed by errorCount; both arrays need the same length, which also sets
	 * how many retries are offered.
	 */
	private String[] memoryMin = { "-Xms64M" };
	private String[] memoryMax = { "-Xmx128M" };
	private boolean isXDocks = false;
	private String appName = "";
	private String splashScreen = "";

	public UpdaterApp() throws Exception {

		// updater.ini is resolved against the working directory; if it is absent the exception
		// leaves the constructor and main only prints it, so no window appears.
		FileInputStream fis = new FileInputStream("updater.ini");
		fileConfig = new Properties();
		try {
			fileConfig.load(fis);
		} finally {
			fis.close();
		}

		appName = fileConfig.getProperty("appname");
		splashScreen = fileConfig.getProperty("splashscreen");

		initComponents();
		setLocationRelativeTo(null);
	}

	private void initComponents() {

		jPanel1 = new javax.swing.JPanel();
		jLayeredPane1 = new javax.swing.JLayeredPane();
		lblStatus = new javax.swing.JLabel();
		progressStatus = new javax.swing.JProgressBar();
		lblImage = new javax.swing.JLabel();

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 100, Short.MAX_VALUE));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 100, Short.MAX_VALUE));
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Updater");
		setForeground(Color.white);
		setResizable(false);
		// Must come before pack, because a frame can no longer change decoration once it is
		// displayable.
		setUndecorated(true);

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setBackground(new Color(51, 53, 53));
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent evt) {
				windowopended();
			}
		});

		lblStatus.setBackground(Color.white);
		lblStatus.setForeground(Color.white);
		lblStatus.setText("initialization....");
		lblStatus.setBounds(10, 170, 260, 17);
		jLayeredPane1.add(lblStatus, javax.swing.JLayeredPane.DEFAULT_LAYER);

		progressStatus.setBounds(10, 190, 420, 18);
		jLayeredPane1.add(progressStatus, javax.swing.JLayeredPane.DEFAULT_LAYER);

		lblImage.setIcon(new javax.swing.ImageIcon(splashScreen)); // NOI18N
		lblImage.setText("");
		lblImage.setBounds(0, -7, 445, 290);
		// Added last in the same layer, the image sits behind the label and progress bar.
		jLayeredPane1.add(lblImage, javax.swing.JLayeredPane.DEFAULT_LAYER);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
				jLayeredPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 437, javax.swing.GroupLayout.PREFERRED_SIZE));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
				jLayeredPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 282, javax.swing.GroupLayout.PREFERRED_SIZE));

		pack();
	}

	/**
	 * Opened when the frame is constructed, truncating out.txt in the working directory; its
	 * checked exception is why the constructor declares throws Exception.
	 */
	PrintWriter pw = new PrintWriter("out.txt");
	private int width;
	private int height;

	protected void windowopended() {

		// Runs off the event thread so the splash and progress bar keep repainting during the
		// update and launch.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// A width above every range makes the lookup return null, and the call chain
					// throws into the catch below.
					String res = (String) UIDataRes.getInstance()
							.getDefaultRangeResByWidthRes(UIDataRes.DATA_RES_MULTIPLIER_SIZE)
							.getDefaultValue();
					System.out.println(
							"java.home=" + System.getProperty("java.home") + " scaleup=" + res);

					String javaFolder = System.getProperty("java.home");
					File f = new File(javaFolder);
					f = new File(f, "bin");
					f = new File(f, "java");
					System.out.println("absolutefile=" + f.getAbsolutePath() + ":" + f.exists()
							+ ":" + f.canExecute());

					// The java setting is required; backslashes become forward slashes here and in
					// exec.
					java = fileConfig.getProperty("java").replace("\\", "/");

					// A resolution setting overrides the width-based multiplier, e.g.
					// resolution=1.5 gives -Dsun.java2d.uiScale=1.5; without it a 2560-wide screen
					// gives -Dsun.java2d.uiScale=1.2.
					if (fileConfig.containsKey("resolution")) {
						if (res.contentEquals("0"))
							System.out.println("ignore resolution");
						else
							res = "-Dsun.java2d.uiScale=" + fileConfig.getProperty("resolution");
					} else
						res = "-Dsun.java2d.uiScale=" + res;

					String execname = fileConfig.getProperty("exec").replace("\\", "/");
					exec = java + " " + res + " " + execname;

					// Split on single spaces, so a path with spaces becomes several arguments;
					// exec keeps the joined form because a retry re-splits it.
					paramsExec = exec.split(" ");
					System.out.println("execname.is=" + execname + ":is.Xdock:name="
							+ execname.contains("Xdock:name"));
					if (execname.contains("Xdock:name")) {
						// Replaces the placeholder xdockname inside the first -Xdock:name argument
						// with appName.
						for (int i = 0; i < paramsExec.length; i++) {
							if (paramsExec[i].startsWith("-Xdock:name")) {
								paramsExec[i] = paramsExec[i].replace("xdockname", appName);
								System.out.println("paramsExec=" + paramsExec[i]);
								break;
							}
						}

					}

					UpdaterMain updater = new UpdaterMain(UpdaterApp.this, fileConfig);
					// The launch waits for process on this thread; any exception from it, or from
					// building the command, skips to the error dialog.
					updater.process();
					runApplication();
				} catch (Exception e) {
					e.printStackTrace();
					final String ss = e.getMessage();
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							javax.swing.JOptionPane.showMessageDialog(null,
									"Error while updating : " + ss);
							// Even after a failed update, the application is still launched, off the
							// event thread so that the splash keeps painting.
							new Thread(new Runnable() {

								@Override
								public void run() {
									runApplication();
								}
							}).start();
						}
					});

				}
			}
		}).start();
	}

	public void runApplication() {
		System.out.println("starting application...");

		message("starting application..", 100);
		BufferedReader buffinp = null;
		String error = null;
		Process proc = null;
		boolean isrunning = false;
		try {

			System.out.println("running with config " + paramsExec + " " + appName);

			for (String s : paramsExec) {
				System.out.println(s);
			}

			ProcessBuilder pb = new ProcessBuilder(paramsExec);
			// The VM reports start-up errors such as "Invalid maximum heap size" on stderr.
			pb.redirectErrorStream(true);

			proc = pb.start();

			// scanning inputstream of application
			buffinp = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			String sinp = null;
			// readLine blocks until the child writes a line and returns null once the child closes
			// its output, usually on exit.
			while ((sinp = buffinp.readLine()) != null) {
				System.out.println("sinp " + sinp);
				pw.println("sinp " + sinp);
				// A stdout line containing "BrariZo" counts as a successful start. Reading stops
				// there and the splash closes on the event thread.
				if (sinp.contains("BrariZo")) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							dispose();
						}
					});
					error = null;
					isrunning = true;
					break;
				} else if (sinp.startsWith("Error occurred") || sinp.startsWith("Invalid")) {
					// A line starting with Error occurred or Invalid begins the error text, and
					// each later line is appended after a space until the marker or end of output.
					error = sinp;
				} else if (error != null) {
					error += " " + sinp;
				}
			}
			pw.flush();
		} catch (Exception e) {
			pw.flush();
			e.printStackTrace();
			javax.swing.JOptionPane
					.showMessageDialog(null, "Error while execution aplication : " + e.getMessage());
			System.exit(1);
		} finally {

			try {
				buffinp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A retry writes to the same out.txt, so it stays open until the application runs.
			if (isrunning)
				pw.close();
		}

		System.out.println("finished application available memory " + error + "");
		// Reached when output ended without the marker, which counts as one failure.
		if (!isrunning) {
			// error vm
			errorCount++;
			String comm = ((error != null)
					? "Error while running application (" + error + "). "
					: "cannot runing application with recommended configuration. ")
					+ " Do you want to run with minimal configuration?";

			// Retries continue while errorCount indexes into the memory arrays; afterwards the
			// process exits with status 1.
			if (errorCount < memoryMax.length) {
				int confirm = javax.swing.JOptionPane.showConfirmDialog(null, comm, "Error VM",
						javax.swing.JOptionPane.YES_NO_OPTION);
				if (confirm == javax.swing.JOptionPane.YES_OPTION) {
					// Rebuilds the command from exec, swapping any -Xms or -Xmx token, e.g.
					// -Xmx512M becomes -Xmx128M; a command without them is relaunched unchanged,
					// and split drops the trailing space.
					String[] sp = exec.split(" ");
					StringBuffer sbf = new StringBuffer();
					for (String st : sp) {
						if (st.startsWith("-Xms"))
							sbf.append(memoryMin[errorCount]).append(" ");
						else if (st.startsWith("-Xmx"))
							sbf.append(memoryMax[errorCount]).append(" ");
						else
							sbf.append(st).append(" ");

					}
					exec = sbf.toString();
					paramsExec = exec.split(" ");
					// The retry runs recursively with the same out.txt writer; return ends this
					// call once the nested one finishes.
					runApplication();
					return;
				} else {
					System.exit(1);
				}
			} else {
				javax.swing.JOptionPane.showMessageDialog(null,
						"failed to run application with minimal configuration (" + exec + ")");
				System.exit(1);
			}
		}

	}

	long getAvailableMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	public static void main(String args[]) {

		try {
			new UpdaterApp().setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void message(final String msg, final int percent) {
		// Can be called from any thread; the update is posted to the event thread, and percent
		// fits the bar's default 0-100 range.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				lblStatus.setText(msg);
				progressStatus.setValue(percent);

			}
		});

	}

	/**
	 * 
	 * @param pname path file name
	 * @return object
	 */
	public static Object readFile(String pname) {

		// Deserializes the first object in the file; any failure, including a missing file or
		// unknown class, yields null.
		Object objresult = null;
		try {
			File file = new File(pname);
			FileInputStream fis = new FileInputStream(file);
			try {
				ObjectInputStream in = new ObjectInputStream(fis);
				objresult = in.readObject();
			} finally {
				fis.close();
			}
		} catch (Exception ex) {
			objresult = null;
		}
		return objresult;
	}

}
