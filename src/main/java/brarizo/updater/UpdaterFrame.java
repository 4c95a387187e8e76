/*
 * Shows an undecorated splash window with a status label and progress bar, runs the update, then
 * launches the application as a child process. The constructor loads updater.ini. When the window
 * opens, a background thread reads the application type from data/app.dat and builds the launch
 * command from the ini's java and exec entries plus a UI scale flag. It then runs UpdaterMain,
 * which reports back through message, and calls runApplication. runApplication watches the child's
 * output for a start marker. If the marker never appears, it offers retries with smaller heap
 * settings. The application is launched even when the update fails, after an error dialog.
 */
package brarizo.updater;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UpdaterFrame extends javax.swing.JFrame implements ListenerMessage{

    /**
     * Creates new form UpdaterFrame
     */
    public UpdaterFrame() throws Exception {
    	
    	// The ini is read from the working directory; if it is missing, the constructor throws,
    	// and main only prints the stack trace, so no window appears.
    	final FileInputStream fis = new FileInputStream("updater.ini");

        fileConfig = new Properties();
        try {
         fileConfig.load(fis);
        } finally {
         fis.close();
        }
    	
			initComponents();

        
        setLocationRelativeTo(null);
    }
    
 
    private Properties fileConfig;
    private String exec;
    private String java;
    private String[] paramsExec;
    /**
     * Starts at -1 so the first failed launch brings it to 0, the first index into memoryMin and
     * memoryMax; with one entry each, a second failure reaches 1 and retries stop.
     */
    private int errorCount=-1;
    /**
     * memoryMin and memoryMax are read in pairs by the same errorCount index.
     */
    private String[] memoryMin={"-Xms64M"};
    private String[] memoryMax={"-Xmx128M"};
    private boolean isXDocks=false;
    /**
     * Initializes the form components.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Updater");

		setForeground(Color.white);
		setResizable(false);
		setUndecorated(true);

        jPanel1 = new javax.swing.JPanel();
        jLayeredPane1 = new javax.swing.JLayeredPane();
        lblStatus = new javax.swing.JLabel();
        progressStatus = new javax.swing.JProgressBar();
        lblImage = new javax.swing.JLabel();

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setBackground(new java.awt.Color(51, 53, 53));
		// The update work is started from windowOpened so that it begins only once the splash is
		// on screen.
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowOpened(java.awt.event.WindowEvent evt) {
				windowopended();
			}
		});

        lblStatus.setBackground(Color.white);
        lblStatus.setForeground(Color.white);
        lblStatus.setText("initialization....");
        lblStatus.setBounds(10, 170, 260, 17);
        // JLayeredPane has no layout manager, so each child is placed by its setBounds.
        jLayeredPane1.add(lblStatus, javax.swing.JLayeredPane.DEFAULT_LAYER);

        progressStatus.setBounds(10, 190, 420, 18);
        jLayeredPane1.add(progressStatus, javax.swing.JLayeredPane.DEFAULT_LAYER);

		lblImage.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/brarizo/updater/resources/logon.png"))); // NOI18N
		lblImage.setText("");
		lblImage.setBounds(30, -15, 440, 290);
        // Within one layer, components added later sit below earlier ones, so the image added last
        // lies under the status label and progress bar.
        jLayeredPane1.add(lblImage, javax.swing.JLayeredPane.DEFAULT_LAYER);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jLayeredPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 439, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jLayeredPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 282, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        pack();
    }// </editor-fold>                        
	/**
	 * Opened when the frame is built; a failure to create out.txt makes the constructor throw. The
	 * child's output is copied here.
	 */
	PrintWriter pw=new PrintWriter("out.txt");
	private int width;
	private int height;
    // Variables declaration                     
    private javax.swing.JLayeredPane jLayeredPane1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel lblImage;
    private javax.swing.JLabel lblStatus;
    private javax.swing.JProgressBar progressStatus;
    private String APP_TYPE;
    
	protected void windowopended() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		 
						// data/app.dat is expected to hold one serialized String.
						Object fileData= readFile("data/app.dat");
						// readFile gives null when data/app.dat is missing or unreadable
						String appTypeValue=fileData!=null?(String) fileData:"";
						APP_TYPE=appTypeValue.toUpperCase();
						try {
							
							// Codes other than the three listed stay as their upper-cased text.
							if(APP_TYPE.equals("SL")) APP_TYPE="Syariah";
							else if(APP_TYPE.equals("RG")) APP_TYPE="Reguler";
							else if(APP_TYPE.equals("DL")) APP_TYPE="Dealer";
							
							String res=(String) UIDataRes.getInstance().getDefaultRangeResByWidthRes(UIDataRes.DATA_RES_MULTIPLIER_SIZE).getDefaultValue();
							System.out.println("java.home="+System.getProperty("java.home")+" scaleup="+res);
							String javaFolder=System.getProperty("java.home");
							File f=new File(javaFolder);
							f=new File(f,"bin");
							f=new File(f,"java");
							System.out.println("absolutefile="+f.getAbsolutePath()+":"+f.exists()+":"+f.canExecute());
							// The launch uses the ini's java entry, not the java.home path printed
							// above; backslashes become forward slashes.
							java=fileConfig.getProperty("java").replace("\\", "/");
							// A resolution entry in the ini overrides the scale taken from
							// UIDataRes.
							if(fileConfig.containsKey("resolution")){
								res="-Dsun.java2d.uiScale="+fileConfig.getProperty("resolution");
							}else{
								res="-Dsun.java2d.uiScale="+res;
							}
							String execname=fileConfig.getProperty("exec").replace("\\","/");
							// Arguments are separated by single spaces, so no argument can contain
							// a space. Example: java=/jre/bin/java, resolution=2 and exec=-jar
							// app.jar give [/jre/bin/java, -Dsun.java2d.uiScale=2, -jar, app.jar].
							exec=java+" "+res+" "+execname;
							paramsExec=exec.split(" ");
							System.out.println("execname.is="+execname+":is.Xdock:name="+execname.contains("Xdock:name"));
							if(execname.contains("Xdock:name")) {
								
								// put the application name into the -Xdock:name placeholder
								for(int i=0;i<paramsExec.length;i++) {
									// Only the first token that starts with -Xdock:name is
									// changed; the literal text xdockname in it is replaced by the
									// name with APP_TYPE.
									if(paramsExec[i].startsWith("-Xdock:name")) {
										paramsExec[i]=paramsExec[i].replace("xdockname", "Northwind Trader "+APP_TYPE);
										System.out.println("paramsExec="+paramsExec[i]);
										break;
									}
								}
							}
							// The update runs synchronously on this background thread, and the
							// launch happens only after it returns.
							UpdaterMain updater=new UpdaterMain(UpdaterFrame.this, fileConfig);
							updater.process();
							runApplication();
						} catch (final Exception e) {
							e.printStackTrace();
							final String errorMessage=e.getMessage();
							
							SwingUtilities.invokeLater(new Runnable() {
								
								@Override
								public void run() {
									JOptionPane.showMessageDialog(null, "Error while updating : " + errorMessage);
									// launch off the event thread, so that the splash keeps painting
									new Thread(new Runnable() {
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
    
	/**
	 * Runs on a background thread and calls itself again for each retry, so the retries stay on
	 * that thread.
	 */
	public void runApplication() {
		System.out.println("starting application...");
		message("starting application..", 100);
		String error = null;
		Process proc = null;
		BufferedReader buffinp = null;
		boolean isrunning = false;

		try {
			System.out.println("running with config " + paramsExec+" "+APP_TYPE);
			for (String arg : paramsExec) {
				System.out.println(arg);
			}
			ProcessBuilder pb = new ProcessBuilder(paramsExec);
			// the VM reports start-up errors such as "Invalid maximum heap size" on stderr
			pb.redirectErrorStream(true);
			proc = pb.start();
			buffinp = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String sinp = null;
			// readLine blocks until the child prints a line; null means the child's output has
			// closed.
			while ((sinp = buffinp.readLine()) != null) {
				System.out.println("sinp " + sinp);
				pw.println("sinp " + sinp);
				// A line containing BrariZo counts as a successful start. The splash is closed on
				// the event thread, and reading stops.
				if (sinp.contains("BrariZo")) {
					// strategi seperti ini untuk jikalau BrariZo gagal running
					// dengan
					// memori tinggi.
					// untuk mengetahui BrariZo error ketika running dilihat
					// disini
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							UpdaterFrame.this.dispose();
						}
					});
					error = null;
					isrunning = true;
					break;

				} else if (sinp.startsWith("Error occurred") || sinp.startsWith("Invalid")) {
					error = sinp;
				} else {
					if (error != null) {
						error = error + " " + sinp;
					}
				}
			}
			pw.flush();
		}catch(Exception e){
			pw.flush();
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,"Error while execution aplication : "+e.getMessage());
			// A launch that cannot even start ends the updater with status 1.
			System.exit(1);
		}
		finally {
			try {
				buffinp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// a retry writes to the same out.txt, so it stays open until the application runs
			if(isrunning) pw.close();
		}
		System.out.println("finished application available memory "+error);
		if(!isrunning){
			errorCount++;
			String comm=(error!=null)?"Error while running application ("+error+"). ":"cannot runing application with recommended configuration. ";
			comm+=" Do you want to run with minimal configuration?";
			
			
			// A retry is offered only while errorCount indexes a valid entry of memoryMax.
			if(errorCount<memoryMax.length){
				
				int confirm=JOptionPane.showConfirmDialog(null, comm, "Error VM", JOptionPane.YES_NO_OPTION);
				if(confirm==JOptionPane.YES_OPTION){
					//reset memory
					String[] tokens=exec.split(" ");
					
					StringBuffer sbf=new StringBuffer();
					for(String token:tokens){
						// Only existing -Xms and -Xmx tokens are swapped; if the command has
						// neither, the retry runs the same arguments.
						if(token.startsWith("-Xms")){
							sbf.append(memoryMin[errorCount]).append(" ");
							
						}else if(token.startsWith("-Xmx")){
							sbf.append(memoryMax[errorCount]).append(" ");
							
						}else{
							sbf.append(token).append(" ");
						}
					}
					exec=sbf.toString();
					// The trailing space left by the loop produces no empty argument, because
					// split drops trailing empty strings.
					paramsExec=exec.split(" ");
					
				}else{
					// Answering No ends the updater with status 1.
					System.exit(1);
				}
				runApplication();
			}else{
				
				JOptionPane.showMessageDialog(null, "failed to run application with minimal configuration ("+exec+")");
				System.exit(1);
			}
		}
		
	}
	
	/**
	 * Reports the heap limit of the updater's own VM, not of the launched application.
	 */
	long getAvailableMemory() {
		return Runtime.getRuntime().maxMemory();

	}
    
	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {

	        try {
				new UpdaterFrame().setVisible(true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	    }

	@Override
	public void message(final String msg,final int percent) {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				lblStatus.setText(msg);
				progressStatus.setValue(percent);
			}
		});
	}

	 /**
	  * Deserializes the first object in the file. Any failure, such as a missing file, a bad
	  * stream or an unknown class, yields null.
	  */
	 public static Object readFile(String pname)
		  {        
		    Object objresult=null;
		    try
		    {
		      File file = new File(pname);
		      FileInputStream fis = new FileInputStream ( file );
		      try {
		        ObjectInputStream in = new ObjectInputStream( fis );
		        objresult = in.readObject();
		      } finally {
		        fis.close();
		      }
		    }catch(Exception ex){objresult=null;}
		    
		    return objresult;
		  }
}
